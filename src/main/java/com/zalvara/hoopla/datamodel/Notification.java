/*
 * Holds one NOTIFICATION row as seven nullable fields; it has no session or lazy relations, and
 * NotificationDao reads and writes it by column position.
 */
package com.zalvara.hoopla.datamodel;

/**
 * Entity mapped to table "NOTIFICATION".
 */
public class Notification {

    private Long id;
    private String headline;
    private String message;
    private String ownerAvatarURL;
    /**
     * Kept as a plain number; nothing here loads the matching owner object.
     */
    private Long ownerId;
    private String ownerName;
    /**
     * NotificationDao stores this as milliseconds since the epoch and rebuilds a new Date when
     * reading.
     */
    private java.util.Date createAt;

    public Notification() {
    }

    public Notification(Long id) {
        this.id = id;
    }

    /**
     * Parameters follow the column order that NotificationDao.readEntity passes in.
     */
    public Notification(Long id, String headline, String message, String ownerAvatarURL, Long ownerId, String ownerName, java.util.Date createAt) {
        this.id = id;
        this.headline = headline;
        this.message = message;
        this.ownerAvatarURL = ownerAvatarURL;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.createAt = createAt;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOwnerAvatarURL() {
        return ownerAvatarURL;
    }

    public void setOwnerAvatarURL(String ownerAvatarURL) {
        this.ownerAvatarURL = ownerAvatarURL;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public java.util.Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(java.util.Date createAt) {
        this.createAt = createAt;
    }

}
