"""Stand-in for the movie shop's API (www.videoshop.example, www.moviestore.example), path
/api/handlers/<Name>.ashx.

Users, their rentals, movies and genres come from data/shop.json. A rental's expiry is given in
hours from the start of this server; PreviousRentals answers the time left as "hours:minutes", and
only a rental that has not expired opens a movie's stream (MovieDetails' read token). Sessions (a
new guid per log-in), accounts made with AddAccount and play positions live in memory.
"""
import re
import time
import uuid
from urllib.parse import unquote_plus

from common import load, reply, request

HOSTS = ["www.videoshop.example", "www.moviestore.example"]
DATA = load("shop.json")
MOVIES = {m["id"]: m for m in DATA["movies"]}
USERS = DATA["users"]
STARTED = time.time()
SESSIONS = {}  # guid -> user name, or None for an anonymous session
POSITIONS = {}  # (user name or anonymous guid, article id) -> position


def new_session(name):
    guid = str(uuid.uuid4())
    SESSIONS[guid] = name
    return {"guid": guid, "authenticated": name is not None, "valid": True, "isInRightRegion": True}


def refused(error, description):
    return {"error": error, "description": description, "authenticated": False, "valid": False}


def seconds_left(rental):
    return STARTED + rental["expiresInHours"] * 3600 - time.time()


def has_access(name, movie_id):
    rentals = USERS[name]["rentals"] if name else []
    return any(r["id"] == movie_id and seconds_left(r) > 0 for r in rentals)


def trailers(movie):
    return [{"bitRate": bitrate, "trailerUrl": DATA["mediaUrl"] % f} for bitrate, f in movie.get("trailers", [])]


def movie_json(movie, name):
    out = {k: movie[k] for k in ("title", "productionYear", "runtimeInMinutes", "genreIds", "rating", "description",
                                 "qbrickAssetId", "qbrickOptDataField")}
    out.update(id=str(movie["id"]), smallImageAbsolutePath=DATA["packshotUrl"] % movie["id"],
               trailers=trailers(movie), userHasAccessToStream=has_access(name, movie["id"]))
    if out["userHasAccessToStream"]:
        out["qbrickReadToken"] = movie["qbrickReadToken"]
    return out


def rental_json(rental):
    movie = MOVIES[rental.get("trailerOf", rental["id"])]
    left = max(0, int(seconds_left(rental) // 60))
    out = {"id": rental["id"], "title": movie["title"], "productionYear": movie["productionYear"],
           "runTime": str(movie["runtimeInMinutes"]), "packshotUrl": DATA["packshotUrl"] % movie["id"],
           "validTo": "%d:%02d" % divmod(left, 60), "isActive": left > 0}
    if "trailerOf" in rental:
        out["trailers"] = trailers(movie)
    return out


def authenticate(params):
    name = unquote_plus(params.get("user", ""))  # the app encodes user and pass twice
    user = USERS.get(name)
    if user is None or user["password"] != unquote_plus(params.get("pass", "")):
        return refused("invalid_login", "Wrong e-mail address or password.")
    return new_session(name)


def add_account(params):
    name = params.get("user", "")
    if name in USERS:
        return refused("user_exists", "An account with this e-mail address already exists.")
    USERS[name] = {"password": params.get("pass", ""), "firstname": "", "lastname": "",
                   "cellphone": params.get("mobile", ""), "rentals": []}
    return new_session(name)


def movies(params, name):
    genres = {int(g) for g in params.get("genres", "").split(",") if g.strip().isdigit()}
    found = [m for m in DATA["movies"] if not genres or genres.intersection(m["genreIds"])]
    sortby = params.get("sortby")
    if sortby == "title":
        found.sort(key=lambda m: m["title"])
    elif sortby == "rating":
        found.sort(key=lambda m: -float(m["rating"].replace(",", ".")))
    else:
        found.sort(key=lambda m: -m["productionYear"])
    start = int(params.get("from") or 0)
    page = found[start:start + int(params.get("max") or len(found))]
    return {"fromIndex": start, "numberOfItemsInResult": len(page), "totaltNumberOfItems": len(found),
            "articles": [movie_json(m, name) for m in page]}


def handle(req):
    path, params = request(req)
    match = re.match(r"/api/handlers/(\w+)\.ashx$", path, re.I)
    call = match.group(1).lower() if match else ""
    if call == "getanonymoussession":
        return reply(req, new_session(None))
    if call == "authenticate":
        return reply(req, authenticate(params))
    if call == "addaccount":
        return reply(req, add_account(params))
    guid = params.get("guid")
    if guid not in SESSIONS:
        return reply(req, {"error": "no valid session", "description": "no valid session"})
    name = SESSIONS[guid]
    owner = name or guid
    if call in ("previousrentals", "usersettings") and name is None:
        reply(req, {"error": "not_logged_in", "success": False})
    elif call == "previousrentals":
        reply(req, {"success": True, "movies": [rental_json(r) for r in USERS[name]["rentals"]]})
    elif call == "usersettings":
        settings = {k: v for k, v in USERS[name].items() if k not in ("password", "rentals")}
        reply(req, dict(settings, username=name, success="true"))
    elif call == "moviedetails":
        movie = MOVIES.get(int(params["id"])) if params.get("id", "").isdigit() else None
        reply(req, movie_json(movie, name) if movie else {"error": "no such movie"})
    elif call == "movielistbytype":
        order = {"newsstreaming": "added", "moststreamed": "streams"}.get(params.get("listtype"))
        found = sorted(DATA["movies"], key=lambda m: m[order], reverse=True) if order else []
        reply(req, [movie_json(m, name) for m in found])
    elif call == "movies":
        reply(req, movies(params, name))
    elif call == "genres":
        reply(req, {"genreCount": str(len(DATA["genres"])), "genres": DATA["genres"]})
    elif call == "getarticleplayposition":
        reply(req, str(POSITIONS.get((owner, params.get("articleid")), 0)), ctype="text/plain")
    elif call == "registerarticleplayposition":
        saved = re.fullmatch(r"-?\d+", params.get("position", ""))
        if saved:
            POSITIONS[(owner, params.get("articleid"))] = int(params["position"])
        reply(req, "1" if saved else "0", ctype="text/plain")
    else:
        reply(req, {"error": "unknown call"}, 404)
