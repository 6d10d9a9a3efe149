"""Stand-in for the Connect pairing API (connect-api.cloud.accedo.tv) and for the message server
that the Connect SDK's MessageService talks to (messages.connect.example).

Connect API, GET: /auth/<apiKey> hands out a session key with the api key's message keys;
/device/auth|pair|unpair/<id>, /device/list/<id>/<channel> and /device/kick/<id>/<channel>/<device>
take ?sessionKey= (and pair an optional &pairingCode=). Pairing without a code opens a channel, or
gives the device's channel a new code, that one more device joins with the code.
Message server: POST /publish/<publishKey>/<channel> with a JSON body -> [1, "Sent", "<timetoken>"];
GET /subscribe/<subscribeKey>/<channel>/<timetoken>?uuid= -> [[messages after timetoken], "<timetoken>"],
held up to HOLD seconds while there are none (timetoken 0 answers at once);
GET /here_now/<subscribeKey>/<channel> -> one presence entry per subscriber;
GET /leave/<subscribeKey>/<channel>?uuid=. A uuid's first subscribe to a channel, its leave, or
TIMEOUT seconds without a poll put a join or leave event on <channel>-pnpres.
Api keys and preset pairings come from data/connect.json; all state is in memory.
"""
import json
import random
import secrets
import threading
import time

from common import body, load, reply, request

MESSAGE_HOST = "messages.connect.example"
HOSTS = ["connect-api.cloud.accedo.tv", MESSAGE_HOST]
PRESENCE = "-pnpres"
HOLD = 20
TIMEOUT = 45
DATA = load("connect.json")
KEYS = DATA["apiKeys"]  # api key -> publishKey, subscribeKey
PAIRINGS = {p["channelName"]: p for p in DATA["pairings"]}  # channelName -> pairing
SESSIONS = set()
LOCK = threading.Condition()
MESSAGES = {}  # channel -> [(timetoken, message)]
PRESENT = {}  # channel -> {uuid: [joined, last poll]}
last_timetoken = int(time.time() * 10 ** 7)


def new_code():
    while True:
        code = "%04d" % random.randrange(10000)
        if all(p.get("pairingCode") != code for p in PAIRINGS.values()):
            return code


def remove(pairing, device):
    """A pairing lasts while it has two devices, or one that waits with a code."""
    pairing["devices"].remove(device)
    if len(pairing["devices"]) < (1 if pairing.get("pairingCode") else 2):
        del PAIRINGS[pairing["channelName"]]


def api(parts, query):
    if parts[0] == "auth" and len(parts) == 2:
        if parts[1] not in KEYS:
            return 401, {"error": "api key not authorized"}
        key = secrets.token_hex(16)
        SESSIONS.add(key)
        return 200, {"session": dict(KEYS[parts[1]], key=key)}
    if parts[0] != "device" or len(parts) < 3:
        return 404, {"error": "not found"}
    if query.get("sessionKey") not in SESSIONS:
        return 401, {"error": "invalid session"}
    action, device = parts[1], parts[2]
    pairing = next((p for p in PAIRINGS.values() if device in p["devices"]), None)
    if action == "pair" and "pairingCode" not in query:
        if pairing is None:
            pairing = {"channelName": "channel-" + secrets.token_hex(8), "devices": [device]}
            PAIRINGS[pairing["channelName"]] = pairing
        pairing["pairingCode"] = new_code()
        return 200, {"pairing": {"channelName": pairing["channelName"], "pairingCode": pairing["pairingCode"]}}
    if action == "pair":
        joined = next((p for p in PAIRINGS.values() if p.get("pairingCode") == query["pairingCode"]), None)
        if joined is None:
            return 404, {"error": "unknown pairing code"}
        if pairing not in (None, joined):
            remove(pairing, device)
        joined["pairingCode"] = None
        joined["devices"].append(device)
        return 200, {"pairing": {"channelName": joined["channelName"]}}
    if pairing is None or len(parts) > 3 and parts[3] != pairing["channelName"]:
        return 404, {"error": "device not paired"}
    answer = {"pairing": {"channelName": pairing["channelName"]}}
    if action == "auth" and len(parts) == 3:
        return 200, answer
    if action == "unpair" and len(parts) == 3:
        remove(pairing, device)
        return 200, answer
    if action == "list" and len(parts) == 4:
        return 200, {"stringList": pairing["devices"]}
    if action == "kick" and len(parts) == 5 and parts[4] in pairing["devices"]:
        remove(pairing, parts[4])
        return 200, answer
    return 404, {"error": "not found"}


def publish(channel, message):
    global last_timetoken
    last_timetoken = max(last_timetoken + 1, int(time.time() * 10 ** 7))
    log = MESSAGES.setdefault(channel, [])
    log.append((last_timetoken, message))
    del log[:-100]
    LOCK.notify_all()
    return last_timetoken


def presence(channel, action, uuid):
    present = PRESENT.setdefault(channel, {})
    if action == "join":
        present[uuid] = [int(time.time()), time.time()]
    else:
        del present[uuid]
    publish(channel + PRESENCE, {"action": action, "uuid": uuid, "occupancy": len(present),
                                 "timestamp": int(time.time())})


def subscribe(channel, timetoken, uuid):
    if not channel.endswith(PRESENCE) and uuid not in PRESENT.get(channel, {}):
        presence(channel, "join", uuid)
    deadline = time.time() + HOLD
    while True:
        new = [m for t, m in MESSAGES.get(channel, []) if timetoken and t > timetoken]
        if new or not timetoken or time.time() >= deadline:
            break
        LOCK.wait(deadline - time.time())
    if uuid in PRESENT.get(channel, {}):
        PRESENT[channel][uuid][1] = time.time()
    return [new, str(last_timetoken)]


def messages(parts, query, data):
    kind = "publishKey" if parts[0] == "publish" else "subscribeKey"
    if len(parts) < 3 or all(keys[kind] != parts[1] for keys in KEYS.values()):
        return 403, [0, "Invalid key"]
    channel = parts[2]
    if parts[0] == "publish" and len(parts) == 3:
        return 200, [1, "Sent", str(publish(channel, json.loads(data)))]
    if parts[0] == "subscribe" and len(parts) == 4:
        return 200, subscribe(channel, int(parts[3]), query.get("uuid"))
    if parts[0] == "here_now" and len(parts) == 3:
        present = PRESENT.get(channel, {})
        return 200, [{"action": "join", "uuid": uuid, "occupancy": len(present), "timestamp": joined}
                     for uuid, (joined, _) in present.items()]
    if parts[0] == "leave" and len(parts) == 3:
        channel = channel[:-len(PRESENCE)] if channel.endswith(PRESENCE) else channel
        if query.get("uuid") in PRESENT.get(channel, {}):
            presence(channel, "leave", query["uuid"])
        return 200, [1, "Left"]
    return 404, [0, "Not found"]


def reap():
    while True:
        time.sleep(5)
        with LOCK:
            for channel, present in list(PRESENT.items()):
                for uuid, (_, polled) in list(present.items()):
                    if polled < time.time() - TIMEOUT:
                        presence(channel, "leave", uuid)


threading.Thread(target=reap, daemon=True).start()


def handle(req):
    path, query = request(req)
    parts = path.strip("/").split("/")
    data = body(req)
    with LOCK:
        if (req.headers.get("Host") or "").split(":")[0].lower() == MESSAGE_HOST:
            status, payload = messages(parts, query, data)
        else:
            status, payload = api(parts, query)
    try:
        reply(req, payload, status)
    except OSError:  # a poll that MessageService.unsubscribe broke off
        pass
