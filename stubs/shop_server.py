#!/usr/bin/env python3
# A stand-in for the shop's sync server (in real life a PHP script on the shop's own host), used by
# the tests and the README's launcher. Standard library only; binds 127.0.0.1; state lives in memory,
# one store per secret key. Usage: python3 stubs/shop_server.py [--port N] [--version-code N] [--apk-url U]
import argparse, json, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KINDS = ("users", "customers", "transactions", "chat_messages", "products", "categories")
STORES, LOCK = {}, threading.Lock()
VERSION_CODE = 3
APK_URL = "app-release.apk"  # the link version.json gives: relative to it, from the root ("/...") or whole
APK = bytes(i % 251 for i in range(200 * 1024))


def now_ms():
    return int(time.time() * 1000)


def as_int(v):
    try:
        return int(str(v).strip())
    except (TypeError, ValueError):
        return None


def norm(v):  # ids arrive as 5 or "5"; compare them as ints when they are numbers
    i = as_int(v)
    return i if i is not None else v


def row_key(kind, row):
    if kind == "users":
        return row.get("username")
    if kind == "chat_messages":
        return (row.get("sender"), norm(row.get("timestamp")))
    return norm(row.get("id"))


def store_for(key):
    if key not in STORES:
        STORES[key] = {"rows": {k: {} for k in KINDS}, "del_user_ids": {}, "del_usernames": {},
                       "del_customers": {}, "del_tx": {}, "settings": None}
    return STORES[key]


def deletion_records(s, kind, row):
    """The deletion dicts (and keys in them) that cover this row."""
    if kind == "users":
        return [(s["del_usernames"], row.get("username")), (s["del_user_ids"], as_int(row.get("id")))]
    if kind == "customers":
        return [(s["del_customers"], as_int(row.get("id")))]
    if kind == "transactions":
        return [(s["del_tx"], as_int(row.get("id")))]
    return []


def as_list(body, name):
    v = body.get(name)
    return v if isinstance(v, list) else []


def sync(s, body):
    t = now_ms()
    # 1. record the uploaded deletions at the server's time
    for v in as_list(body, "deleted_users"):
        if as_int(v) is not None:
            s["del_user_ids"][as_int(v)] = t
    for v in as_list(body, "deleted_usernames"):
        if isinstance(v, str) and v:
            s["del_usernames"][v] = t
    for v in as_list(body, "deleted_customers"):
        if as_int(v) is not None:
            s["del_customers"][as_int(v)] = t
    for v in as_list(body, "deleted_transactions"):
        entry = v
        if isinstance(v, str) and v.strip().startswith("{"):
            try:
                entry = json.loads(v)
            except ValueError:
                continue
        tx_id, ts = (as_int(entry.get("id")), as_int(entry.get("timestamp"))) if isinstance(entry, dict) else (as_int(entry), None)
        if tx_id is not None:
            s["del_tx"][tx_id] = (t, ts)
    for name in as_list(body, "reactivated_usernames"):
        s["del_usernames"].pop(name, None)
        for u in as_list(body, "users"):  # the reactivated user's id deletion goes too
            if isinstance(u, dict) and u.get("username") == name:
                s["del_user_ids"].pop(as_int(u.get("id")), None)
    # 2. merge rows: newer-or-equal lastUpdated wins; deletion records win unless a live row is newer
    for kind in KINDS:
        rows = s["rows"][kind]
        for row in as_list(body, kind):
            if not isinstance(row, dict) or row_key(kind, row) in (None, (None, None)):
                continue
            lu = as_int(row.get("lastUpdated"))
            covered = [(d, k) for d, k in deletion_records(s, kind, row) if k in d]
            if covered:
                when = lambda rec: rec[0] if isinstance(rec, tuple) else rec
                deleted_row = str(row.get("isDeleted")).lower() in ("true", "1")
                if lu is None or deleted_row or any(lu <= when(d[k]) for d, k in covered):
                    continue
                for d, k in covered:  # revival
                    del d[k]
            key, old = row_key(kind, row), rows.get(row_key(kind, row))
            old_lu = as_int(old.get("lastUpdated")) if old else None
            if old is None or lu is None or old_lu is None or lu >= old_lu:
                rows[key] = row
    # deleted users / customers / transactions leave the store
    users = s["rows"]["users"]
    for name in list(users):
        if name in s["del_usernames"] or as_int(users[name].get("id")) in s["del_user_ids"]:
            del users[name]
    for kind, dels in (("customers", s["del_customers"]), ("transactions", s["del_tx"])):
        for k in [k for k in s["rows"][kind] if as_int(k) in dels]:
            del s["rows"][kind][k]
    # 3. answer with everything stored
    reply = {"status": "success"}
    reply.update({kind: list(s["rows"][kind].values()) for kind in KINDS})
    reply["deleted_customers"] = sorted(s["del_customers"])
    reply["deleted_transactions"] = sorted(s["del_tx"])
    reply["deleted_transaction_timestamps"] = sorted(ts for _, ts in s["del_tx"].values() if ts is not None)
    reply["deleted_products"] = sorted(as_int(p.get("id")) for p in s["rows"]["products"].values()
                                       if str(p.get("isDeleted")).lower() in ("true", "1") and as_int(p.get("id")) is not None)
    reply["deleted_usernames"] = sorted(s["del_usernames"])
    reply["deleted_user_ids"] = sorted(s["del_user_ids"])
    if s["settings"] is not None:
        reply["settings"] = s["settings"]
    return reply


def handle_post(raw):
    try:
        body = json.loads(raw.decode("utf-8"))
    except (ValueError, UnicodeDecodeError):
        return {"status": "error", "message": "invalid JSON body"}
    if not isinstance(body, dict):
        return {"status": "error", "message": "body must be a JSON object"}
    key = str(body.get("secret_key") or "").strip()
    if not key:
        return {"status": "error", "message": "missing secret_key"}
    action = body.get("action")
    with LOCK:
        s = store_for(key)
        if action == "ping":
            return {"status": "success", "ping": "pong"}
        if action == "save_settings":
            if not isinstance(body.get("settings"), dict):
                return {"status": "error", "message": "settings must be a JSON object"}
            s["settings"] = body["settings"]
            return {"status": "success"}
        if action == "sync":
            return sync(s, body)
    return {"status": "error", "message": "unknown action: %s" % action}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, data=b"", ctype=None, headers=(), body=True):
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        if ctype:
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if body:
            self.wfile.write(data)

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                chunk = self.rfile.read(size + 2)[:size] if size else b""
                if not size:
                    self.rfile.readline()
                    return out
                out += chunk
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        reply = handle_post(self.read_body())
        self.send(200, json.dumps(reply, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def do_GET(self, body=True):
        path = self.path.split("?", 1)[0]
        if path.endswith("version.json"):
            info = {"versionCode": VERSION_CODE, "versionName": "%d.0" % VERSION_CODE,
                    "changelog": "نسخه آزمایشی %d: رفع اشکال و بهبود همگام‌سازی" % VERSION_CODE,
                    "apkUrl": APK_URL}
            self.send(200, json.dumps(info, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8", body=body)
        elif path == "/files/app-release.apk":
            self.send(200, APK, "application/vnd.android.package-archive", body=body)
        elif path.endswith("app-release.apk"):
            self.send(302, headers=[("Location", "/files/app-release.apk")], body=body)
        elif path.endswith("small.apk"):
            self.send(200, APK[:1024], "application/vnd.android.package-archive", body=body)
        else:
            self.send(404, b"not found", "text/plain", body=body)

    def do_HEAD(self):
        self.do_GET(body=False)


def main():
    global VERSION_CODE, APK_URL
    ap = argparse.ArgumentParser(description="Stand-in shop sync server (127.0.0.1 only)")
    ap.add_argument("--port", type=int, default=8080, help="0 picks a free port")
    ap.add_argument("--version-code", type=int, default=3)
    ap.add_argument("--apk-url", default=APK_URL)
    args = ap.parse_args()
    VERSION_CODE = args.version_code
    APK_URL = args.apk_url
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("LISTENING %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
