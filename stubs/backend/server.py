#!/usr/bin/env python3
"""Backend stand-in for the Hoopla app.

The app's real REST backend can't be had here, so this small server answers every request of
../shared/API.md from the editable data file next to it (data.json, reread whenever it changes).
Everything is computed from that data at request time: games filtered by lifecycle_state, every
list paged with `Link: <...>; rel="next"`, ranks ordered by score with ordinal places, the
top_rankings / relative_rankings cuts, winners of finished games, notifications newest first,
and dates relative to the current local time. Devices registered with POST user/devices are kept
in memory and printed. Avatar URLs point at the PNGs in avatars/, which it also serves.

Usage: python3 stubs/backend/server.py [--port N] [--data FILE]
(port also from env HOOPLA_PORT, default 8080; binds 127.0.0.1). Standard library only.
"""
import argparse
import datetime
import json
import os
import re
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlencode, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
AVATARS = os.path.join(HERE, "avatars")
DATE_FORMAT = "%Y-%m-%dT%H:%M:%S"
PER_PAGE, RELATIVE_SIZE, RELATIVE_ABOVE = 20, 6, 2


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


class Store:
    """The data file (reloaded when its mtime changes) plus the registered devices."""

    def __init__(self, path):
        self.path, self.mtime, self.data = path, None, None
        self.devices, self.lock = {}, threading.Lock()

    def load(self):
        with self.lock:
            mtime = os.stat(self.path).st_mtime
            if mtime != self.mtime:
                with open(self.path, encoding="utf-8") as f:
                    self.data = json.load(f)
                self.mtime = mtime
            return self.data

    def register(self, user_id, token, platform):
        with self.lock:
            device = self.devices.get(token) or {"id": len(self.devices) + 1}
            device.update(token=token, platform=platform, user_id=user_id,
                          registered_at=datetime.datetime.now().strftime(DATE_FORMAT))
            self.devices[token] = device
            return dict(device), len(self.devices)


def ordinal(n):
    suffix = "th" if 10 <= n % 100 <= 20 else {1: "st", 2: "nd", 3: "rd"}.get(n % 10, "th")
    return "%d%s" % (n, suffix)


def place_of(ordinal_text):
    return int(re.match(r"\d+", str(ordinal_text)).group())


class Handler(BaseHTTPRequestHandler):
    server_version = "HooplaStandIn/1.0"
    store = None  # set in main()

    # ---- plumbing -------------------------------------------------------------------------
    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)

    def avatar(self, name):
        return "%s/avatars/%s.png" % (self.base(), name)

    def send(self, status, body, headers=None, content_type="application/json; charset=utf-8"):
        raw = body if isinstance(body, bytes) else json.dumps(body, indent=1).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(raw)))
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(raw)

    def dispatch(self, method):
        url = urlsplit(self.path)
        query = {}
        for key, value in parse_qsl(url.query, keep_blank_values=True):
            query.setdefault(key, value)  # the app may repeat params on a next link: first wins
        parts = [p for p in url.path.split("/") if p]
        try:
            self.data = self.store.load()
            route = getattr(self, "%s_%s" % (method, parts[0] if parts else ""), None)
            if route is None:
                raise ApiError(404, "no such resource: " + url.path)
            route(parts[1:], query, url.path)
        except ApiError as e:
            self.send(e.status, {"error": str(e)})
        except Exception as e:  # a broken or inconsistent data file
            self.send(500, {"error": "stand-in data problem: %r" % e})

    def do_GET(self):
        self.dispatch("get")

    def do_POST(self):
        self.dispatch("post")

    def page(self, items, size, query, path):
        number = query.get("page", "1")
        if not number.isdigit() or int(number) < 1:
            raise ApiError(400, "page must be a whole number from 1")
        number = int(number)
        headers = {}
        if number * size < len(items):
            params = {k: v for k, v in query.items() if k != "page"}
            params["page"] = number + 1
            headers["Link"] = '<%s%s?%s>; rel="next"' % (self.base(), path, urlencode(params))
        self.send(200, items[(number - 1) * size:number * size], headers)

    # ---- data helpers ---------------------------------------------------------------------
    def find(self, table, item_id, what):
        for row in self.data[table]:
            if str(row["id"]) == str(item_id):
                return row
        raise ApiError(404, "no %s with id %s" % (what, item_id))

    def owner(self, kind, owner_id):
        table = "teams" if kind == "Team" else "players"
        try:
            row = self.find(table, owner_id, "team" if kind == "Team" else "player")
        except ApiError as e:
            raise ApiError(500, "data refers to a missing owner: %s" % e)
        return {"owner_id": row["id"], "owner_name": row["name"],
                "owner_avatar_url": self.avatar(row["avatar"])}

    def user_teams(self):
        uid = self.data["user_id"]
        return [t for t in self.data["teams"] if uid in t.get("members", [])]

    def ranks(self, kind, scores):
        rows = [(int(score), self.owner(kind, oid)) for oid, score in scores.items()]
        rows.sort(key=lambda r: (-r[0], r[1]["owner_name"].lower(), r[1]["owner_id"]))
        return [dict(owner, rank=ordinal(i), value="{:,} pts".format(score), raw_value=score)
                for i, (score, owner) in enumerate(rows, 1)]

    def answer_ranks(self, kind, scores, query, path):
        ranks = self.ranks(kind, scores)
        display = query.get("display")
        if display == "top_rankings":
            return self.send(200, ranks[:PER_PAGE])
        if display == "relative_rankings":
            mine = ({t["id"] for t in self.user_teams()} if kind == "Team"
                    else {self.data["user_id"]})
            where = [i for i, r in enumerate(ranks) if r["owner_id"] in mine]
            start = max(0, where[0] - RELATIVE_ABOVE) if where else 0
            return self.send(200, ranks[start:start + RELATIVE_SIZE])
        if display not in (None, ""):
            raise ApiError(400, "unknown display: " + display)
        self.page(ranks, PER_PAGE, query, path)

    def game_json(self, game):
        now = datetime.datetime.now().replace(minute=0, second=0, microsecond=0)
        at = lambda days: (now + datetime.timedelta(days=days)).strftime(DATE_FORMAT)
        return {"id": game["id"], "name": game["name"], "avatar_url": self.avatar(game["avatar"]),
                "contestant_type": game["contestant_type"], "lifecycle_state": game["lifecycle_state"],
                "rules": game["rules"], "start_datetime": at(game["start_days"]),
                "end_datetime": at(game["end_days"])}

    def rewards(self, game):
        rewards = sorted(game.get("rewards", []), key=lambda r: place_of(r["rank"]))
        return [{"rank": ordinal(place_of(r["rank"])), "name": r["name"],
                 "avatar_url": self.avatar(r["avatar"])} for r in rewards]

    def winners(self, game):
        if game["lifecycle_state"] != "post_game":
            return []
        ranks = self.ranks(game["contestant_type"], game.get("scores", {}))
        result = []
        for reward in self.rewards(game):
            place = place_of(reward["rank"])
            if place <= len(ranks):
                r = ranks[place - 1]
                result.append({k: r[k] for k in ("owner_id", "owner_name", "owner_avatar_url", "rank", "value")})
                result[-1]["reward_avatar_url"] = reward["avatar_url"]
        return result

    def notification_json(self, n):
        created = datetime.datetime.now() - datetime.timedelta(minutes=n.get("minutes_ago", 0))
        return dict({"id": n["id"], "headline": n["headline"], "message": n["message"]},
                    **self.owner("Player", n["owner_id"]), created_at=created.strftime(DATE_FORMAT))

    # ---- routes: get_<first path segment>(rest, query, path) ------------------------------
    def get_user(self, rest, query, path):
        if rest == ["devices"]:  # not in API.md: lists what POST user/devices stored
            with self.store.lock:
                devices = sorted(self.store.devices.values(), key=lambda d: d["id"])
            return self.send(200, devices)
        if rest:
            raise ApiError(404, "no such resource: " + path)
        user = self.find("players", self.data["user_id"], "player")
        self.send(200, {"id": user["id"], "name": user["name"],
                        "teams": [{"id": t["id"], "name": t["name"]} for t in self.user_teams()]})

    def post_user(self, rest, query, path):
        if rest != ["devices"]:
            raise ApiError(404, "no such resource: " + path)
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            device = body["device"]
            token, platform = device["token"], device.get("platform", "")
            assert isinstance(token, str) and token
        except (ValueError, KeyError, TypeError, AssertionError):
            raise ApiError(400, 'body must be {"device": {"token": "...", "platform": "..."}}')
        stored, count = self.store.register(self.data["user_id"], token, platform)
        print("device registered: id=%d platform=%s token=%s (%d device(s) known)"
              % (stored["id"], platform, token, count), flush=True)
        self.send(201, stored)

    def get_games(self, rest, query, path):
        if not rest:
            state = query.get("lifecycle_state")
            games = [g for g in self.data["games"] if state in (None, "", g["lifecycle_state"])]
            return self.page([self.game_json(g) for g in games], PER_PAGE, query, path)
        game = self.find("games", rest[0], "game")
        what = rest[1] if len(rest) == 2 else None
        if what == "ranks":
            return self.answer_ranks(game["contestant_type"], game.get("scores", {}), query, path)
        if what in ("rewards", "winners"):
            return self.page(getattr(self, what)(game), PER_PAGE, query, path)
        raise ApiError(404, "no such resource: " + path)

    def get_leaderboards(self, rest, query, path):
        if not rest:
            boards = [{"id": b["id"], "name": b["name"], "type": b["type"]} for b in self.data["leaderboards"]]
            return self.page(boards, PER_PAGE, query, path)
        board = self.find("leaderboards", rest[0], "leaderboard")
        if rest[1:] != ["ranks"]:
            raise ApiError(404, "no such resource: " + path)
        self.answer_ranks(board["type"], board.get("scores", {}), query, path)

    def get_notifications(self, rest, query, path):
        if len(rest) == 1:
            return self.send(200, self.notification_json(self.find("notifications", rest[0], "notification")))
        if rest:
            raise ApiError(404, "no such resource: " + path)
        items = sorted(self.data["notifications"], key=lambda n: (n.get("minutes_ago", 0), -n["id"]))
        self.page([self.notification_json(n) for n in items], PER_PAGE, query, path)

    def get_avatars(self, rest, query, path):
        if len(rest) != 1 or not re.fullmatch(r"[\w-]+\.png", rest[0]):
            raise ApiError(404, "no such avatar: " + path)
        try:
            with open(os.path.join(AVATARS, rest[0]), "rb") as f:
                png = f.read()
        except FileNotFoundError:
            raise ApiError(404, "no such avatar: " + path)
        self.send(200, png, {"Cache-Control": "max-age=3600"}, content_type="image/png")


def main():
    parser = argparse.ArgumentParser(description="Hoopla backend stand-in")
    parser.add_argument("--port", type=int, default=int(os.environ.get("HOOPLA_PORT", "8080")))
    parser.add_argument("--data", default=os.path.join(HERE, "data.json"))
    args = parser.parse_args()
    Handler.store = Store(args.data)
    Handler.store.load()  # fail early on a broken data file
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Hoopla stand-in on http://127.0.0.1:%d/ (data: %s)" % (args.port, args.data), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()


if __name__ == "__main__":
    main()
