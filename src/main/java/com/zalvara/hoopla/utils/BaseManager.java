/*
 * Base for data managers: it opens the greenDAO database "hoopla-db" and lazily creates one
 * DaoMaster and DaoSession in static fields, so every manager shares the first session made.
 * Static helpers support the show-more convention, where a list ends with an item whose getId()
 * returns SHOW_MORE_ID, and merge pages of results around it. clearDatabase uses the static
 * session, so it needs a BaseManager to have been constructed first. The rank lookups ask
 * UserManager for the logged user and match their id or team ids against ranking entries.
 */
package com.zalvara.hoopla.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalvara.hoopla.UserManager;
import com.zalvara.hoopla.datamodel.DaoMaster;
import com.zalvara.hoopla.datamodel.DaoSession;
import com.zalvara.hoopla.datamodel.RankSummary;
import com.zalvara.hoopla.datamodel.User;
import com.zalvara.hoopla.datamodel.UserTeam;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BaseManager {

    /**
     * Challenge types; passing TEAM to the rank lookups switches matching from the user's id to
     * their team ids.
     */
    public static final String PLAYER = "Player";
    public static final String TEAM = "Team";
    /**
     * Sentinel id marking the placeholder item that must stay last in a paged list.
     */
    public static final long SHOW_MORE_ID = -123;
    public static final String NO_ITEMS = "noItems";
    public static final String NO_MORE_PAGES = "noMorePages";
    public static final String SYNC_COMPLETED = "syncCompleted";
    public static final String SYNC_IN_PROGRESS = "syncInProgress";


    private Context mContext;
    private SQLiteDatabase mDb;

    /**
     * Static, so the setters replace the session for every manager instance.
     */
    private static DaoMaster mDaoMaster;
    private static DaoSession mDaoSession;

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public DaoMaster getDaoMaster() {
        return mDaoMaster;
    }

    public void setDaoMaster(DaoMaster daoMaster) {
        mDaoMaster = daoMaster;
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    public void setDaoSession(DaoSession daoSession) {
        mDaoSession = daoSession;
    }


    /**
     * Each construction opens a writable database, but the DAO objects are built only on the first
     * call, so later connections are not used by them.
     */
    public BaseManager(Context context) {
        mContext = context;
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "hoopla-db", null);
        mDb = helper.getWritableDatabase();
        if (mDaoMaster == null) {
            mDaoMaster = new DaoMaster(mDb);
        }
        if (mDaoSession == null) {
            mDaoSession = mDaoMaster.newSession();
        }
    }

    //-----------------------------------------Start of Base methods-----------------------------------------

    //Read a JSON file from assets
    public String loadJSONFromFile(String fileName) {
        // Sizes the buffer from available() and reads once, then decodes the bytes as UTF-8. Any
        // IOException is logged and yields null.
        String json = null;
        try {
            InputStream is = mContext.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    //Checks whether the last item of a list is the special show more placeholder
    public static boolean areThereMore(ArrayList<?> items){
        // An empty list gives false. Otherwise getId is found by reflection on the last item, and
        // an item without a public getId, or with a non-Long id, is logged and gives false.
        // Example: a list whose last item has id -123 gives true.
        boolean showMore = false;
        if (items.size() > 0){
            Object showMoreObject = items.get(items.size() - 1);
            Class objectPlaceholderClass = items.get(items.size() - 1).getClass();
            try {
                Method method = objectPlaceholderClass.getMethod("getId");
                Long id = (Long) method.invoke(showMoreObject);
                if (id != null && id == SHOW_MORE_ID) {
                    showMore = true;
                }

            } catch( Exception  e){
                e.printStackTrace();
            }
        }
        return showMore;
    }

    /**
     * Same reflective test applied to a single object. A null source throws NullPointerException
     * because getClass runs outside the try.
     */
    public static boolean isShowMoreObject (Object source){
        boolean showMore = false;
        Class objectPlaceholderClass = source.getClass();
        try {
            Method method = objectPlaceholderClass.getMethod("getId");
            Long id = (Long) method.invoke(source);
            if (id != null && id == SHOW_MORE_ID) {
                showMore = true;
            }

        } catch( Exception  e){
            e.printStackTrace();
        }
        return showMore;
    }
    //Merges two ArrayLists while also taking in consideration the presence of special show more object
    public static ArrayList<Object> mergeArrayLists(ArrayList<Object> original, ArrayList<Object> newList) {
        // Inserts the new items before a trailing placeholder so that it stays last. Example: [x,
        // y, P] merged with [z] becomes [x, y, z, P]. The original list is changed in place and
        // returned.
        if (BaseManager.areThereMore(original)){
            original.addAll(original.size() - 1, newList);
        }else{
            original.addAll(newList);
        }

        return original;
    }

    //Deletes all rows from every table and clears the session cache
    public static void clearDatabase() {
        // runInTx makes all the deletes commit together. clear() then drops cached entities so the
        // session does not return deleted rows.
        mDaoSession.runInTx(new Runnable() {
            public void run() {
                mDaoSession.getChallengeDao().deleteAll();
                mDaoSession.getLeaderboardDao().deleteAll();
                mDaoSession.getNotificationDao().deleteAll();
                mDaoSession.getRankDao().deleteAll();
                mDaoSession.getRankSummaryDao().deleteAll();
                mDaoSession.getRewardDao().deleteAll();
                mDaoSession.getUserDao().deleteAll();
                mDaoSession.getUserTeamDao().deleteAll();
                mDaoSession.getWinnerDao().deleteAll();
                mDaoSession.clear();
            }
        });

    }

    /**
     * Walks ranks in order and returns the position of the first entry whose owner id equals one
     * of the user's team ids (TEAM) or the user's own id. The inner break only leaves the team
     * loop, so the null check stops the outer loop. Returns null when nothing matches.
     */
    public Long getLoggedUserRankPosition(String challengeType, List<RankSummary> ranks){
        Long myRank = null;
        User user = UserManager.getInstance(getContext()).getLoggedUser();
        Long myOwnerId = user.getId();
        if (challengeType.equals(TEAM)){
            List<UserTeam> teams = user.getTeams();
            for (RankSummary currentRank : ranks) {
                for (int i = 0; i < teams.size(); i++) {
                    if (teams.get(i).getTeamId().equals(currentRank.getOwnerId())){
                        myRank = currentRank.getRankPosition();
                        break;
                    }
                }
                if (myRank != null){
                    break;
                }
            }
        } else {
            for (RankSummary currentRank : ranks) {
                if (currentRank.getOwnerId().equals(myOwnerId)){
                    myRank = currentRank.getRankPosition();
                    break;
                }
            }
        }
        return myRank;
    }

    /**
     * Same matching as getLoggedUserRankPosition, but returns the whole RankSummary entry instead
     * of its position.
     */
    public RankSummary getLoggedUserRank(String type, List<RankSummary> ranks){
        RankSummary myRank = null;
        User user = UserManager.getInstance(getContext()).getLoggedUser();
        Long myOwnerId = user.getId();
        if (type.equals(TEAM)){
            List<UserTeam> teams = user.getTeams();
            for (RankSummary currentRank : ranks) {
                for (int i = 0; i < teams.size(); i++) {
                    if (teams.get(i).getTeamId().equals(currentRank.getOwnerId())){
                        myRank = currentRank;
                        break;
                    }
                }
                if (myRank != null){
                    break;
                }
            }
        } else {
            for (RankSummary currentRank : ranks) {
                if (currentRank.getOwnerId().equals(myOwnerId)){
                    myRank = currentRank;
                    break;
                }
            }
        }
        return myRank;
    }

    //Strips the ordinal suffix ("th", "rd", "nd", "st") from a string
    protected String getNumberForOrdinal(String number){
        // The letter pairs are removed anywhere in the string, not only at the end. Example: "3rd"
        // becomes "3" and "21st" becomes "21".
        return number.replace("th", "").replace("rd", "").replace("nd", "").replace("st", "");
    }

}
