"""Helpers shared by the stand-in server's modules (see server.py)."""
import json
import os
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def load(name):
    with open(os.path.join(DATA, name)) as f:
        return json.load(f)


def request(req):
    """Returns the path and the query parameters (first value of each) of a request."""
    parts = urlsplit(req.path)
    return parts.path, {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}


def body(req):
    length = int(req.headers.get("Content-Length") or 0)
    return req.rfile.read(length) if length else b""


def reply(req, payload, status=200, ctype="application/json; charset=utf-8", headers=None):
    """Sends a str, bytes or JSON-able value."""
    if not isinstance(payload, (str, bytes)):
        payload = json.dumps(payload)
    if isinstance(payload, str):
        payload = payload.encode("utf-8")
    req.send_response(status)
    req.send_header("Content-Type", ctype)
    req.send_header("Content-Length", str(len(payload)))
    for k, v in (headers or {}).items():
        req.send_header(k, v)
    req.end_headers()
    if req.command != "HEAD":
        req.wfile.write(payload)
