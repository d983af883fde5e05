# Local stand-in written for this project's runs and tests: builds the offline place packages
# (research-v1 SQLite, gzipped, plus catalog.json) that the app's package server would serve; the
# real package server cannot be reached here. Reads data.json next to this file.
# Usage: python3 build_packages.py [OUT_DIR]   (server.py imports it and builds into a temp dir)
import gzip, hashlib, json, math, os, re, sqlite3, struct, sys, tempfile

HERE = os.path.dirname(os.path.abspath(__file__))
PLACES = ("city", "town", "village", "hamlet")
FOOD = ("restaurant", "cafe", "fast_food", "food_court")
TIMESTAMP = "2024-06-01T00:00:00Z"


class Data:
    """The hand-made OSM-like data set: nodes, ways (with their own coordinates) and relations."""

    def __init__(self, path=None):
        with open(path or os.path.join(HERE, "data.json"), encoding="utf-8") as f:
            d = json.load(f)
        self.start, self.end = tuple(d["start"]), tuple(d["end"])
        self.nodes = {i: {"type": "node", "id": i, "lat": la, "lon": lo, "tags": t} for i, la, lo, t in d["nodes"]}
        self.ways = {i: {"type": "way", "id": i, "coords": [tuple(p) for p in c], "tags": t} for i, c, t in d["ways"]}
        self.rels = {i: {"type": "relation", "id": i, "members": [tuple(m) for m in ms], "tags": t}
                     for i, ms, t in d["relations"]}

    def get(self, kind, ref):
        return {"node": self.nodes, "way": self.ways, "relation": self.rels}.get(kind, {}).get(ref)

    def elements(self):
        return list(self.nodes.values()) + list(self.ways.values()) + list(self.rels.values())

    def rings(self, rel, inner=False):
        """Closed rings of a relation's outer (or inner) way members, joined end to end."""
        roles = ("inner",) if inner else ("outer", "")
        parts = [list(self.ways[r]["coords"]) for t, r, role in rel["members"]
                 if t == "way" and role in roles and r in self.ways]
        rings = []
        while parts:
            cur = parts.pop(0)
            while cur[0] != cur[-1]:
                k = next((k for k, c in enumerate(parts) if cur[-1] in (c[0], c[-1])), None)
                if k is None:
                    break
                c = parts.pop(k)
                cur += (c if c[0] == cur[-1] else c[::-1])[1:]
            if len(cur) >= 4 and cur[0] == cur[-1]:
                rings.append(cur)
        return rings

    def contains(self, rel, lat, lon):
        return any(in_ring(lat, lon, r) for r in self.rings(rel)) and \
            not any(in_ring(lat, lon, r) for r in self.rings(rel, True))


def in_ring(lat, lon, ring):
    inside = False
    for (y1, x1), (y2, x2) in zip(ring, ring[1:]):
        if (y1 > lat) != (y2 > lat) and lon < x1 + (lat - y1) * (x2 - x1) / (y2 - y1):
            inside = not inside
    return inside


def bounds(points):
    lats, lons = [p[0] for p in points], [p[1] for p in points]
    return min(lats), min(lons), max(lats), max(lons)  # south, west, north, east


def center(el):
    if el["type"] == "node":
        return el["lat"], el["lon"]
    s, w, n, e = bounds(el["coords"])
    return (s + n) / 2, (w + e) / 2


def category(tags):
    """Same order as OverpassPlacesProvider.parse."""
    if tags.get("place") in PLACES:
        return "SETTLEMENT"
    amenity = tags.get("amenity")
    if amenity == "fuel":
        return "FUEL"
    if amenity == "charging_station":
        return "CHARGING"
    if amenity in FOOD:
        return "FOOD"
    return "SHOP" if "shop" in tags else None


def first(tags, *keys):
    return next((tags[k] for k in keys if tags.get(k, "").strip()), None)


_KM = [re.compile(r"(?<![\d.,])(\d{1,5}(?:[.,]\d{1,3})?)\s*(?:-?\s*(?:й|ый|ой))?\s*(?:км|километр(?:е|а|ов|ый)?)(?![а-яёa-z]|/ч)", re.I),
       re.compile(r"(?:км|километр)\s*(\d{1,5}(?:[.,]\d{1,3})?)(?![\d.,])", re.I)]


def road_kilometer(tags):
    """Port of domain.explicitRoadKilometer: one kilometre value in the address tags -> "25 км"."""
    found = []
    for key in ("addr:street", "addr:place", "addr:housenumber", "addr:full"):
        for rx in _KM:
            for m in rx.finditer(tags.get(key, "")):
                v = m.group(1).replace(",", ".")
                v = v.rstrip("0").rstrip(".") if "." in v else v
                if v not in found:
                    found.append(v)
    return found[0].replace(".", ",") + " км" if len(found) == 1 else None


def cells_along(points, meters):
    """PlaceCell keys "y:x" within `meters` of the polyline (sampled every 1.5 km, like placeCells)."""
    sampled = [points[0]]
    for (a, b), (c, d) in zip(points, points[1:]):
        steps = max(1, math.ceil(math.hypot(c - a, (d - b) * math.cos(math.radians(a))) * 111195 / 1500))
        sampled += [(a + (c - a) * k / steps, b + (d - b) * k / steps) for k in range(1, steps + 1)]
    cells = set()
    for lat, lon in sampled:
        dlat = meters / 110000
        dlon = dlat / max(math.cos(math.radians(min(abs(lat) + dlat, 89.9))), 0.001)
        for y in range(math.floor((lat - dlat + 90) / 0.25), math.floor((lat + dlat + 90) / 0.25) + 1):
            for x in range(math.floor((lon - dlon + 180) / 0.25), math.floor((lon + dlon + 180) / 0.25) + 1):
                cells.add((y, x))
    return sorted(cells)


def wkb(outers, inners):
    """Little-endian WKB: Polygon (3) for one outer ring, else MultiPolygon (6); x=lon, y=lat."""
    def polygon(rings):
        out = struct.pack("<BII", 1, 3, len(rings))
        for ring in rings:
            out += struct.pack("<I", len(ring)) + b"".join(struct.pack("<dd", lon, lat) for lat, lon in ring)
        return out
    groups = [[o] + [h for h in inners if in_ring(h[0][0], h[0][1], o)] for o in outers]
    if len(groups) == 1:
        return polygon(groups[0])
    return struct.pack("<BII", 1, 6, len(groups)) + b"".join(polygon(g) for g in groups)


def build_package(out_dir, data, pid, name, cells):
    path = os.path.join(out_dir, pid + ".sqlite")
    if os.path.exists(path):
        os.remove(path)
    keys = {(y, x) for y, x in cells}
    inside = lambda lat, lon: (math.floor((lat + 90) / 0.25), math.floor((lon + 180) / 0.25)) in keys
    # Settlement polygons: relations naming a node as label (same name) or admin_centre of levels 8-10.
    polygons = {}
    capitals = {}
    for rel in data.rels.values():
        t = rel["tags"]
        for kind, ref, role in rel["members"]:
            node = data.nodes.get(ref) if kind == "node" else None
            if not node:
                continue
            if role == "admin_centre" and t.get("boundary") == "administrative" and t.get("admin_level") in ("2", "4", "6"):
                capitals[ref] = min(capitals.get(ref, 99), int(t["admin_level"]))
            if role in ("label", "admin_centre") and t.get("boundary") in ("administrative", "place") and \
                    t.get("admin_level") in ("8", "9", "10") and t.get("name") == node["tags"].get("name"):
                polygons.setdefault(ref, rel)
    settlements = [(data.nodes[ref], rel) for ref, rel in polygons.items()]
    con = sqlite3.connect(path)
    con.executescript("""
        CREATE TABLE metadata(key TEXT PRIMARY KEY, value TEXT);
        CREATE TABLE features(id TEXT NOT NULL UNIQUE, category TEXT NOT NULL, lon REAL NOT NULL, lat REAL NOT NULL,
            name TEXT, brand TEXT, capital INTEGER, tags TEXT NOT NULL, locality TEXT, road_kilometer TEXT);
        CREATE VIRTUAL TABLE feature_index USING rtree(id, west, east, south, north);
        CREATE TABLE geometry(owner TEXT NOT NULL, kind TEXT, name TEXT, west REAL, south REAL, east REAL,
            north REAL, wkb BLOB NOT NULL);
        CREATE INDEX geometry_owner ON geometry(owner);
        CREATE VIRTUAL TABLE geometry_index USING rtree(id, west, east, south, north);""")
    meta = {"format": "research-v1", "locality_version": "1", "road_kilometer_version": "1", "id": pid,
            "name": name, "data_timestamp": TIMESTAMP, "generator": "stubs/server/build_packages.py"}
    con.executemany("INSERT INTO metadata VALUES(?,?)", meta.items())
    rowid = 0
    for el in list(data.nodes.values()) + list(data.ways.values()):
        t, cat = el["tags"], category(el["tags"])
        lat, lon = center(el)
        if not cat or not inside(lat, lon):
            continue
        bs, bw, bn, be = bounds(el["coords"]) if el["type"] == "way" else (lat, lon, lat, lon)
        locality = None
        if cat != "SETTLEMENT":
            locality = first(t, "addr:city", "addr:town", "addr:village", "addr:hamlet", "is_in:city") or next(
                (node["tags"].get("name:ru") or node["tags"]["name"] for node, rel in settlements
                 if data.contains(rel, lat, lon)), None)
        rowid += 1
        con.execute("INSERT INTO features(rowid,id,category,lon,lat,name,brand,capital,tags,locality,road_kilometer)"
                    " VALUES(?,?,?,?,?,?,?,?,?,?,?)",
                    (rowid, f"{el['type']}/{el['id']}", cat, lon, lat, first(t, "name:ru", "name"),
                     first(t, "brand:ru", "brand", "operator"), capitals.get(el["id"]) if el["type"] == "node" else None,
                     json.dumps(t, ensure_ascii=False), locality, road_kilometer(t)))
        con.execute("INSERT INTO feature_index VALUES(?,?,?,?,?)", (rowid, bw, be, bs, bn))
    for gid, (node, rel) in enumerate(settlements, 1):
        outers = data.rings(rel)
        gs, gw, gn, ge = bounds([p for r in outers for p in r])
        con.execute("INSERT INTO geometry(rowid,owner,kind,name,west,south,east,north,wkb) VALUES(?,?,?,?,?,?,?,?,?)",
                    (gid, f"node/{node['id']}", rel["tags"]["boundary"], node["tags"].get("name:ru") or node["tags"]["name"],
                     gw, gs, ge, gn, wkb(outers, data.rings(rel, True))))
        con.execute("INSERT INTO geometry_index VALUES(?,?,?,?,?)", (gid, gw, ge, gs, gn))
    con.commit()
    con.execute("VACUUM")
    con.close()
    with open(path, "rb") as f:
        raw = f.read()
    packed = gzip.compress(raw, 9, mtime=0)
    with open(os.path.join(out_dir, pid + ".sqlite.gz"), "wb") as f:
        f.write(packed)
    os.remove(path)
    return {"id": pid, "name": name, "version": "1", "data_timestamp": TIMESTAMP, "format": "research-v1",
            "url": pid + ".sqlite.gz", "bytes": len(packed), "unpacked_bytes": len(raw),
            "sha256": hashlib.sha256(raw).hexdigest(), "gzip_sha256": hashlib.sha256(packed).hexdigest(),
            "safe_cells": [f"{y}:{x}" for y, x in cells]}


def build(out_dir, data=None):
    """Builds every package into out_dir, writes catalog.json there and returns the catalog."""
    data = data or Data()
    os.makedirs(out_dir, exist_ok=True)
    route_cells = cells_along([data.start, data.end], 7000)  # every cell within ~7 km of the route
    catalog = {"schema": 1, "packages": [
        build_package(out_dir, data, "stub-route", "Тестовый маршрут (Ивановка – Светлогорск – Озёрное)", route_cells)]}
    with open(os.path.join(out_dir, "catalog.json"), "w", encoding="utf-8") as f:
        json.dump(catalog, f, ensure_ascii=False, indent=1)
    return catalog


if __name__ == "__main__":
    out = sys.argv[1] if len(sys.argv) > 1 else tempfile.mkdtemp(prefix="syritro-packages-")
    for p in build(out)["packages"]:
        print(f"{os.path.join(out, p['url'])}: {p['bytes']} bytes, cells {' '.join(p['safe_cells'])}")
    print(os.path.join(out, "catalog.json"))
