"""Stand-in server for the outside hosts the app calls, which can't be had here.

One process on 127.0.0.1, plain HTTP on port 80 and HTTPS on port 443. Each module beside this
file serves some of the hosts named in stubs/hosts (the JVM is pointed at them with
-Djdk.net.hosts.file=stubs/hosts) and keeps its state in memory, loaded from stubs/data at start.
The HTTPS key is made with keytool when the server starts (nothing is committed): stubs/keys/
holds it and truststore.p12, which the app's JVM gets as -Djavax.net.ssl.trustStore.
"""
import os
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)

import connect  # noqa: E402
import shop  # noqa: E402
import video  # noqa: E402

KEYS = os.path.join(HERE, "keys")
PASSWORD = "changeit"


def hosts():
    with open(os.path.join(HERE, "hosts")) as f:
        return [line.split()[1] for line in f if line.strip() and not line.startswith("#")]


ROUTES = {}
for module in (shop, video, connect):
    for host in module.HOSTS:
        ROUTES[host] = module.handle


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def route(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        handle = ROUTES.get(host)
        if handle is None:
            self.send_error(404, "unknown host " + host)
        else:
            handle(self)

    do_GET = do_POST = do_HEAD = route

    def log_message(self, fmt, *args):
        if os.environ.get("STUBS_LOG"):
            sys.stderr.write("%s %s\n" % (self.headers.get("Host"), fmt % args))


def make_keys():
    os.makedirs(KEYS, exist_ok=True)
    server_p12 = os.path.join(KEYS, "server.p12")
    trust = os.path.join(KEYS, "truststore.p12")
    pem = os.path.join(KEYS, "server.pem")
    for f in (server_p12, trust, pem):
        if os.path.exists(f):
            os.remove(f)
    san = ",".join("dns:" + h for h in hosts())
    keytool = ["keytool", "-storetype", "PKCS12", "-storepass", PASSWORD]
    subprocess.run(keytool + ["-genkeypair", "-keystore", server_p12, "-alias", "stubs", "-keyalg", "RSA",
                              "-keysize", "2048", "-validity", "3650", "-dname", "CN=stubs",
                              "-ext", "SAN=" + san], check=True, capture_output=True)
    cert = os.path.join(KEYS, "server.crt")
    subprocess.run(keytool + ["-exportcert", "-rfc", "-keystore", server_p12, "-alias", "stubs", "-file", cert],
                   check=True, capture_output=True)
    subprocess.run(keytool + ["-importcert", "-noprompt", "-keystore", trust, "-alias", "stubs", "-file", cert],
                   check=True, capture_output=True)
    subprocess.run(["openssl", "pkcs12", "-in", server_p12, "-nodes", "-passin", "pass:" + PASSWORD, "-out", pem],
                   check=True, capture_output=True)
    return pem


def main():
    pem = make_keys()
    ports = [int(p) for p in sys.argv[1:3]] or [80, 443]
    plain = ThreadingHTTPServer(("127.0.0.1", ports[0]), Handler)
    secure = ThreadingHTTPServer(("127.0.0.1", ports[1]), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(pem)
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    for server in (plain, secure):
        server.daemon_threads = True
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("stubs listening on 127.0.0.1:%d and :%d" % tuple(ports), flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
