# Local stand-in server written for this project's runs and tests. The real servers - OpenStreetMap
# Overpass, OSRM, the app's offline package server and its trip server - cannot be reached here, so
# this one (Python 3 standard library only) does their work over the small hand-made data set in
# data.json: stub route START (55.7000, 37.9000) -> END (55.7000, 38.5000), due east, ~37.6 km.
#   POST|GET  .../interpreter                      Overpass QL subset (form field / query param "data")
#   GET       .../route/v1/driving/lon,lat;lon,lat  OSRM route (straight pieces of <= 200 m, 60 km/h)
#   GET       .../catalog.json, .../<id>.sqlite.gz  offline packages, built at start into a temp dir
#   GET|POST  .../api/trips/...                     shared-trip API, state in memory
# Start: python3 stubs/server/server.py [--port N]; the first stdout line is "PORT <n>".
import argparse, atexit, json, math, os, re, secrets, shutil, signal, sys, tempfile, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

sys.dont_write_bytecode = True  # no __pycache__ in the source tree
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import build_packages  # noqa: E402
from build_packages import bounds, in_ring  # noqa: E402

M_PER_DEG = 6371000 * math.pi / 180


# ---------------------------------------------------------------- geometry
def haversine(a, b):
    (la1, lo1), (la2, lo2) = [(math.radians(p[0]), math.radians(p[1])) for p in (a, b)]
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 6371000 * math.asin(min(1.0, math.sqrt(h)))


def bearing(a, b):
    la1, la2, dl = math.radians(a[0]), math.radians(b[0]), math.radians(b[1] - a[1])
    y = math.sin(dl) * math.cos(la2)
    x = math.cos(la1) * math.sin(la2) - math.sin(la1) * math.cos(la2) * math.cos(dl)
    return (math.degrees(math.atan2(y, x)) + 360) % 360


def _orient(p, q, r):
    return (q[0] - p[0]) * (r[1] - p[1]) - (q[1] - p[1]) * (r[0] - p[0])


def crosses(a, b, c, d):
    return _orient(c, d, a) * _orient(c, d, b) < 0 and _orient(a, b, c) * _orient(a, b, d) < 0


def pt_seg(p, a, b):
    dx, dy = b[0] - a[0], b[1] - a[1]
    n = dx * dx + dy * dy
    t = 0 if n == 0 else max(0.0, min(1.0, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / n))
    return math.hypot(p[0] - a[0] - t * dx, p[1] - a[1] - t * dy)


def seg_dist(a, b, c, d):
    return 0.0 if crosses(a, b, c, d) else min(pt_seg(a, c, d), pt_seg(b, c, d), pt_seg(c, a, b), pt_seg(d, a, b))


def seg_in_box(a, b, s, w, n, e):
    if any(s <= p[0] <= n and w <= p[1] <= e for p in (a, b)):
        return True
    c = [(s, w), (s, e), (n, e), (n, w)]
    return any(crosses(a, b, c[i], c[(i + 1) % 4]) for i in range(4))


# ---------------------------------------------------------------- Overpass
class S(str):
    """A quoted string token (so '"("' is never taken for punctuation)."""


TOKEN = re.compile(r'\s+|//[^\n]*|/\*.*?\*/|("(?:[^"\\]|\\.)*"|\'(?:[^\'\\]|\\.)*\')'
                   r'|(->|!=|!~|[-+]?\d+(?:\.\d+)?(?:[eE][-+]?\d+)?|[A-Za-z_]\w*|.)', re.S)
TYPES = {"node": {"node"}, "way": {"way"}, "rel": {"relation"}, "relation": {"relation"}, "area": {"area"},
         "nwr": {"node", "way", "relation"}, "nw": {"node", "way"}, "nr": {"node", "relation"},
         "wr": {"way", "relation"}}
ORDER = {"node": 0, "way": 1, "relation": 2, "area": 3}
AREA_BASE = 3600000000


class Overpass:
    def __init__(self, data):
        self.d = data
        self.areas = [{"type": "area", "id": AREA_BASE + r["id"], "tags": r["tags"], "rel": r}
                      for r in data.rels.values() if r["tags"].get("name") and data.rings(r)]

    # geometry of an element as segments (a point is a zero-length segment), in (lat, lon)
    def segs(self, el):
        if el["type"] == "node":
            return [((el["lat"], el["lon"]), (el["lat"], el["lon"]))]
        if el["type"] == "way":
            c = el["coords"]
            return list(zip(c, c[1:])) or [(c[0], c[0])]
        rel = el["rel"] if el["type"] == "area" else el
        out = []
        for kind, ref, _ in rel["members"]:
            m = self.d.get(kind, ref)
            if m and kind != "relation":
                out += self.segs(m)
        return out

    def points(self, el):
        return [p for s in self.segs(el) for p in s]

    def run(self, text):
        self.toks = [S(re.sub(r"\\(.)", r"\1", m.group(1)[1:-1])) if m.group(1) else m.group(2)
                     for m in TOKEN.finditer(text) if m.group(1) or m.group(2)]
        self.i, self.sets, self.out = 0, {"_": {}}, []
        while self.i < len(self.toks):
            if self.at(")"):
                self.i += 1
            else:
                self.statement()
        return self.out

    def peek(self, k=0):
        return self.toks[self.i + k] if self.i + k < len(self.toks) else None

    def at(self, v, k=0):
        t = self.peek(k)
        return t == v and type(t) is str

    def take(self):
        self.i += 1
        return self.toks[self.i - 1]

    def skip(self):
        """Skips an unknown statement up to its ';' (or the ')' closing an enclosing union)."""
        depth = 0
        while self.i < len(self.toks):
            if self.at(";") and depth == 0:
                self.i += 1
                return
            if self.at(")") and depth == 0:
                return
            depth += 1 if self.at("(") or self.at("[") else -1 if self.at(")") or self.at("]") else 0
            self.i += 1

    def finish(self, result):
        name = "_"
        if self.at("->") and self.at(".", 1):
            name = self.toks[self.i + 2]
            self.i += 3
        if self.at(";"):
            self.i += 1
        self.sets[name] = result
        return result

    def statement(self):
        t = self.peek()
        if self.at(";"):
            self.i += 1
        elif self.at("("):
            self.i += 1
            result = {}
            while self.i < len(self.toks) and not self.at(")"):
                r = self.statement()
                if r:
                    result.update(r)
            self.i += 1
            return self.finish(result)
        elif self.at(".") and self.peek(1) is not None:
            name = self.toks[self.i + 1]
            self.i += 2
            if self.at("out"):
                return self.output(name)
            return self.finish(dict(self.sets.get(name, {})))
        elif self.at("out"):
            return self.output("_")
        elif type(t) is str and t in TYPES:
            return self.query()
        elif self.at("is_in") and self.at("(", 1):
            self.i += 2
            nums = self.numbers()
            if nums is None or len(nums) != 2:
                return self.skip()
            return self.finish({("area", a["id"]): a for a in self.areas if self.d.contains(a["rel"], *nums)})
        else:
            self.skip()

    def numbers(self):
        """Reads "n,n,...)" after an opening parenthesis; None if anything else is there."""
        nums = []
        while not self.at(")"):
            t = self.take() if self.i < len(self.toks) else ")"
            if t == ",":
                continue
            try:
                nums.append(float(t))
            except ValueError:
                return None
        self.i += 1
        return nums

    def query(self):
        kinds = TYPES[self.take()]
        base = None
        if self.at(".") and self.peek(1) is not None and not self.at("[", 1):
            base = self.sets.get(self.toks[self.i + 1], {})
            self.i += 2
        tests = []
        while self.at("[") or self.at("("):
            test = self.tag_filter() if self.at("[") else self.paren_filter()
            if test is None:
                return self.skip()
            tests.append(test)
        if base is None:
            pool = self.areas if kinds == {"area"} else self.d.elements()
        else:
            pool = list(base.values())
        return self.finish({(e["type"], e["id"]): e for e in pool
                            if e["type"] in kinds and all(test(e) for test in tests)})

    def tag_filter(self):
        self.i += 1
        neg = self.at("!")
        if neg:
            self.i += 1
        key, op = self.take(), self.take()
        if op == "]":
            return lambda e: (key in e["tags"]) != neg
        value, flags = self.take(), 0
        if self.at(",") and self.at("i", 1):
            self.i, flags = self.i + 2, re.I
        if not self.at("]"):
            return None
        self.i += 1
        if op in ("~", "!~"):
            rx = re.compile(value, flags)
            return lambda e: (key in e["tags"] and rx.search(e["tags"][key]) is not None) == (op == "~")
        if op in ("=", "!="):
            return lambda e: (e["tags"].get(key) == value) == (op == "=")
        return None

    def paren_filter(self):
        self.i += 1
        word = self.peek()
        if word in ("bn", "bw", "br", "pivot") and type(word) is str:
            self.i += 1
            name, role = "_", None
            if self.at("."):
                name = self.toks[self.i + 1]
                self.i += 2
            if self.at(":"):
                role = self.toks[self.i + 1]
                self.i += 2
            if not self.at(")"):
                return None
            self.i += 1
            src = self.sets.get(name, {})
            if word == "pivot":
                ids = {a["rel"]["id"] for a in src.values() if a["type"] == "area"}
            else:
                kind = {"bn": "node", "bw": "way", "br": "relation"}[word]
                ids = {r["id"] for r in self.d.rels.values()
                       if any(t == kind and (t, ref) in src and (role is None or rl == role) for t, ref, rl in r["members"])}
            return lambda e: e["type"] == "relation" and e["id"] in ids
        if self.at("around") and self.at(":", 1):
            self.i += 2
            nums = self.numbers()
            if not nums or len(nums) % 2 == 0:
                return None
            radius, line = nums[0], list(zip(nums[1::2], nums[2::2]))
            if not line:
                return lambda e: False
            k = math.cos(math.radians(line[0][0]))
            xy = lambda p: (p[1] * k * M_PER_DEG, p[0] * M_PER_DEG)
            poly = [(xy(a), xy(b)) for a, b in (list(zip(line, line[1:])) or [(line[0], line[0])])]
            return lambda e: any(seg_dist(xy(a), xy(b), c, d) <= radius for a, b in self.segs(e) for c, d in poly)
        nums = self.numbers()
        if nums and len(nums) == 4:
            s, w, n, e_ = nums
            return lambda e: any(seg_in_box(a, b, s, w, n, e_) for a, b in self.segs(e))
        if nums and len(nums) == 1:
            return lambda e: e["id"] == int(nums[0])
        return None

    def output(self, name):
        self.i += 1
        mods = set()
        while self.i < len(self.toks) and not self.at(";"):
            mods.add(self.take())
        self.i += 1
        for el in sorted(self.sets.get(name, {}).values(), key=lambda e: (ORDER[e["type"]], e["id"])):
            self.out.append(self.format(el, "center" in mods, "geom" in mods))

    def format(self, el, center, geom):
        o = {"type": el["type"], "id": el["id"]}
        if el["type"] == "node":
            o["lat"], o["lon"] = el["lat"], el["lon"]
        elif el["type"] in ("way", "relation"):
            s, w, n, e = bounds(self.points(el))
            if center:
                o["center"] = {"lat": round((s + n) / 2, 7), "lon": round((w + e) / 2, 7)}
            if geom:
                o["bounds"] = {"minlat": s, "minlon": w, "maxlat": n, "maxlon": e}
            if el["type"] == "way" and geom:
                o["geometry"] = [{"lat": a, "lon": b} for a, b in el["coords"]]
            if el["type"] == "relation":
                o["members"] = []
                for kind, ref, role in el["members"]:
                    m, target = {"type": kind, "ref": ref, "role": role}, self.d.get(kind, ref)
                    if geom and target and kind == "node":
                        m["lat"], m["lon"] = target["lat"], target["lon"]
                    elif geom and target and kind == "way":
                        m["geometry"] = [{"lat": a, "lon": b} for a, b in target["coords"]]
                    o["members"].append(m)
        if el["tags"]:
            o["tags"] = dict(el["tags"])
        return o


# ---------------------------------------------------------------- OSRM
SPEED = 60 / 3.6  # m/s


def modifier(turn):
    turn = (turn + 540) % 360 - 180
    side, x = ("right" if turn > 0 else "left"), abs(turn)
    return "straight" if x < 20 else "slight " + side if x < 60 else side if x < 140 else \
        "sharp " + side if x < 170 else "uturn"


def road_name(overpass, mid):
    """Name of the named highway within 50 m of the point, else ""."""
    k = math.cos(math.radians(mid[0]))
    xy = lambda p: (p[1] * k * M_PER_DEG, p[0] * M_PER_DEG)
    near = [(min(pt_seg(xy(mid), xy(a), xy(b)) for a, b in overpass.segs(w)), w["tags"]["name"])
            for w in overpass.d.ways.values() if "highway" in w["tags"] and w["tags"].get("name")]
    return min(near, default=(1e9, ""))[1] if min(near, default=(1e9, ""))[0] <= 50 else ""


def osrm(path, overpass):
    try:
        part = path.split("/route/v1/", 1)[1].split("/", 1)[1]
        pts = []
        for pair in unquote(part).removesuffix(".json").split(";"):
            lon, lat = (float(v) for v in pair.split(","))
            if not (math.isfinite(lat) and math.isfinite(lon) and -90 <= lat <= 90 and -180 <= lon <= 180):
                raise ValueError(pair)
            pts.append((lat, lon))
        if len(pts) < 2:
            raise ValueError("нужно не меньше двух точек")
    except (ValueError, IndexError) as error:
        return 400, {"code": "InvalidQuery", "message": f"Query string malformed: {error}"}
    coords, legs, before = [pts[0]], [], None
    for a, b in zip(pts, pts[1:]):
        total = haversine(a, b)
        n = max(1, math.ceil(total / 200))
        piece = [(a[0] + (b[0] - a[0]) * k / n, a[1] + (b[1] - a[1]) * k / n) for k in range(1, n + 1)]
        dist = [round(haversine(p, q), 1) for p, q in zip([a] + piece, piece)]
        dur = [round(d / SPEED, 1) for d in dist]
        coords += piece
        after = bearing(a, b) if total > 0 else (before or 0)
        name = road_name(overpass, ((a[0] + b[0]) / 2, (a[1] + b[1]) / 2))
        step = lambda kind, mod, at, d, t, b0, b1: {
            "maneuver": {"type": kind, "modifier": mod, "location": [at[1], at[0]], "bearing_before": round(b0),
                         "bearing_after": round(b1)},
            "name": name, "distance": d, "duration": t, "weight": t, "mode": "driving"}
        leg_d, leg_t = round(sum(dist), 1), round(sum(dur), 1)
        legs.append({"distance": leg_d, "duration": leg_t, "weight": leg_t, "summary": name,
                     "annotation": {"distance": dist, "duration": dur},
                     "steps": [step("depart", "straight" if before is None else modifier(after - before), a,
                                    leg_d, leg_t, before or 0, after),
                               step("arrive", "straight", b, 0, 0, after, 0)]})
        before = after
    distance, duration = round(sum(l["distance"] for l in legs), 1), round(sum(l["duration"] for l in legs), 1)
    return 200, {"code": "Ok", "routes": [{
        "geometry": {"type": "LineString", "coordinates": [[round(lo, 6), round(la, 6)] for la, lo in coords]},
        "distance": distance, "duration": duration, "weight": duration, "weight_name": "duration", "legs": legs}],
        "waypoints": [{"location": [lo, la], "name": "", "distance": 0} for la, lo in pts]}


# ---------------------------------------------------------------- trips
PALETTE = ["#E53935", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA", "#00ACC1", "#FDD835", "#6D4C41"]


class TripError(Exception):
    def __init__(self, message, status=400):
        super().__init__(message)
        self.status = status


def number(value, low, high):
    ok = isinstance(value, (int, float)) and not isinstance(value, bool) and math.isfinite(value) and low <= value <= high
    return float(value) if ok else None


class Trips:
    def __init__(self):
        self.lock, self.trips, self.tokens = threading.Lock(), {}, {}

    @staticmethod
    def code():
        return "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(8))

    def handle(self, method, action, auth, raw):
        try:
            body = json.loads(raw) if method == "POST" and raw.strip() else {}
            if not isinstance(body, dict):
                raise ValueError
        except ValueError:
            return 400, {"error": "Некорректный запрос: ожидался объект JSON"}
        try:
            with self.lock:
                if action in ("trips", "join") and method == "POST":
                    return 200, self.enter(body, action == "join")
                handler = getattr(self, "do_" + action, None)
                if handler is None or method != ("GET" if action == "state" else "POST"):
                    raise TripError("Неизвестный запрос поездки", 404)
                trip, member = self.session(auth)
                if action in ("rotate", "remove", "end") and not member["owner"]:
                    raise TripError("Это может сделать только владелец поездки")
                return 200, handler(trip, member, body)
        except TripError as error:
            return error.status, {"error": str(error)}

    def live(self, trip):
        return not trip["ended"] and time.time() < trip["expires"]

    def session(self, auth):
        """Any failure here means the session is gone: 403, and the app drops the trip."""
        member = self.tokens.get(auth[7:].strip() if auth.startswith("Bearer ") else None)
        trip = self.trips[member["trip"]] if member else None
        problem = "Сессия поездки не найдена" if not member else "Поездка завершена" if trip["ended"] else \
            "Срок поездки истёк" if not self.live(trip) else None if member["active"] else "Вы больше не участник этой поездки"
        if problem:
            raise TripError(problem, 403)
        return trip, member

    def enter(self, body, join):
        name = body.get("name")
        if not isinstance(name, str) or not name.strip():
            raise TripError("Укажите имя")
        if join:
            invite = str(body.get("invite") or "").strip().upper()
            trip = next((t for t in self.trips.values() if invite and t["invite"] == invite and self.live(t)), None)
            if trip is None:
                raise TripError("Приглашение не найдено: код неверный, отозван или поездка завершена", 404)
        else:
            title = body.get("title")
            title = title.strip()[:80] if isinstance(title, str) and title.strip() else "Совместная поездка"
            dest = body.get("destination")
            if dest is not None:
                lat, lon = (number(dest.get(k), -l, l) if isinstance(dest, dict) else None for k, l in (("lat", 90), ("lon", 180)))
                if lat is None or lon is None:
                    raise TripError("Некорректная точка назначения")
                dest = {"lat": lat, "lon": lon}
            trip = {"id": secrets.token_hex(8), "title": title, "destination": dest, "invite": self.code(),
                    "expires": int(time.time()) + 86400, "ended": False, "members": []}
            self.trips[trip["id"]] = trip
        used = {m["color"] for m in trip["members"] if m["active"]}
        color = next((c for c in PALETTE if c not in used), None)
        while color is None or color in used:
            color = "#%06X" % secrets.randbelow(0x1000000)
        member = {"id": secrets.token_hex(8), "token": secrets.token_urlsafe(32), "trip": trip["id"],
                  "name": name.strip()[:40], "color": color, "owner": not join, "active": True, "sharing": False,
                  "revision": 0, "position": None}
        trip["members"].append(member)
        self.tokens[member["token"]] = member
        return {"token": member["token"], "memberId": member["id"]}

    def do_state(self, trip, me, body):
        out = {"title": trip["title"], "expires": trip["expires"], "members": []}
        if trip["destination"]:
            out["destination"] = trip["destination"]
        if me["owner"]:
            out["invite"] = trip["invite"]
        for m in trip["members"]:
            if m["active"]:
                j = {"id": m["id"], "name": m["name"], "color": m["color"], "owner": int(m["owner"]),
                     "sharing": int(m["sharing"])}
                if m["sharing"] and m["position"]:
                    j["position"] = m["position"]
                out["members"].append(j)
        return out

    def revision(self, me, body):
        rev = body.get("revision", me["revision"])
        if number(rev, -2 ** 53, 2 ** 53) is None:
            raise TripError("Некорректная ревизия")
        if rev < me["revision"]:
            return False
        me["revision"] = rev
        return True

    def do_sharing(self, trip, me, body):
        if not isinstance(body.get("enabled"), bool):
            raise TripError("Поле enabled должно быть true или false")
        if not self.revision(me, body):
            return {"ok": True, "ignored": "устаревшая ревизия"}
        me["sharing"] = body["enabled"]
        if not me["sharing"]:
            me["position"] = None
        return {"ok": True, "sharing": me["sharing"]}

    def do_position(self, trip, me, body):
        if body.get("version") != 1:
            raise TripError("Неподдерживаемая версия позиции")
        lat, lon = number(body.get("lat"), -90, 90), number(body.get("lon"), -180, 180)
        at, accuracy = number(body.get("at"), 0, 1e11), number(body.get("accuracy", 0), 0, 1e6)
        if None in (lat, lon, at, accuracy):
            raise TripError("Некорректная позиция")
        if not me["sharing"] or not self.revision(me, body):
            return {"ok": True, "stored": False}
        telemetry = body.get("telemetry") if isinstance(body.get("telemetry"), dict) else {}
        telemetry = {k: v for k, v in ((k, number(telemetry.get(k), 0, top)) for k, top in
                                       (("speedMps", 150), ("bearingDeg", 360))) if v is not None}
        me["position"] = {"lat": lat, "lon": lon, "at": at, "accuracy": accuracy}
        if telemetry:
            me["position"]["telemetry"] = telemetry
        return {"ok": True, "stored": True}

    def do_rotate(self, trip, me, body):
        trip["invite"] = self.code()
        return {"ok": True, "invite": trip["invite"]}

    def do_remove(self, trip, me, body):
        target = next((m for m in trip["members"] if m["active"] and m["id"] == body.get("id")), None)
        if target is None:
            raise TripError("Участник не найден", 404)
        if target["owner"]:
            raise TripError("Владельца нельзя исключить")
        target["active"] = False
        return {"ok": True}

    def do_end(self, trip, me, body):
        trip["ended"] = True
        return {"ok": True}

    def do_leave(self, trip, me, body):
        if me["owner"]:
            raise TripError("Владелец не может выйти: завершите поездку для всех")
        me["active"] = False
        return {"ok": True}


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    server_version = "SyritroStub/1"

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        app, started = self.server.app, time.time()
        url = urlsplit(self.path)
        path, note = url.path, ""
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)) if method == "POST" else b""
        try:
            if path.endswith("/interpreter"):
                form = parse_qs(raw.decode("utf-8")) if method == "POST" else parse_qs(url.query)
                query = (form.get("data") or [raw.decode("utf-8")])[0]
                elements = Overpass(app["data"]).run(query)
                status, reply, note = 200, {"version": 0.6, "elements": elements}, f"{len(elements)} elements"
            elif "/route/v1/" in path and method == "GET":
                status, reply = osrm(path, Overpass(app["data"]))
                note = reply.get("message", "") or f"{len(reply['routes'][0]['legs'])} legs"
            elif "/api/trips/" in path:
                status, reply = app["trips"].handle(method, path.split("/api/trips/", 1)[1].strip("/"),
                                                    self.headers.get("Authorization", ""), raw)
            elif path.endswith("/catalog.json") and method == "GET":
                status, reply = 200, app["catalog"]
            elif re.fullmatch(r"[a-z0-9.-]+\.sqlite\.gz", path.rsplit("/", 1)[-1]) and method == "GET" and \
                    os.path.isfile(os.path.join(app["dir"], path.rsplit("/", 1)[-1])):
                with open(os.path.join(app["dir"], path.rsplit("/", 1)[-1]), "rb") as f:
                    return self.send(200, f.read(), "application/gzip", method, path, started)
            else:
                status, reply = 404, {"error": "Не найдено"}
        except Exception as error:  # a bug here must not kill the server
            status, reply, note = 500, {"error": f"Ошибка сервера: {error!r}"}, repr(error)
        self.send(status, json.dumps(reply, ensure_ascii=False).encode("utf-8"),
                  "application/json; charset=utf-8", method, path, started, note)

    def send(self, status, payload, ctype, method, path, started, note=""):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)
        shown = path if len(path) < 90 else path[:87] + "..."
        sys.stderr.write(f"{time.strftime('%H:%M:%S')} {method} {shown} -> {status} {len(payload)}B "
                         f"{(time.time() - started) * 1000:.0f}ms {note}\n")


def main():
    parser = argparse.ArgumentParser(description="Local stand-in for Overpass, OSRM, packages and trips")
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    folder = tempfile.mkdtemp(prefix="syritro-packages-")
    atexit.register(shutil.rmtree, folder, True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    data = build_packages.Data()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.app = {"data": data, "dir": folder, "catalog": build_packages.build(folder, data), "trips": Trips()}
    print(f"PORT {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
