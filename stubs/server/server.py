#!/usr/bin/env python3
"""Stand-in for the app's backend (MDAPI.baseurl), which cannot be had here; for tests and local runs.

It answers the API of shared/SERVER.md over HTTPS on 127.0.0.1 (cert.pem/key.pem here, trusted by a JVM
through truststore.p12, password "changeit"). Users, user groups, forms, products, messages and documents
come from data.json; what clients send (sessions with their last deviceToken/os/clientId, read flags,
uploaded files, submitted packages, password changes) is kept in DIR/state.sqlite and DIR/uploads/.

  python3 stubs/server/server.py --port 8443 --state DIR     (--port 0 picks a free port)

Prints one line "READY https://127.0.0.1:<port> state=<dir>" when serving; stops on SIGTERM/SIGINT.
Test helpers: GET /test/state (stored state as JSON), POST /test/reset (clears it).
Python 3 standard library only.
"""
import argparse, base64, hashlib, hmac, json, os, re, secrets, signal, sqlite3, ssl, struct, sys, tempfile, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SECRET = secrets.token_bytes(32)  # signs upload policies
TABLES = {
    "sessions": "session TEXT PRIMARY KEY, uid INTEGER, created REAL, deviceToken TEXT, os TEXT, clientId TEXT",
    "calls": "id INTEGER PRIMARY KEY, endpoint TEXT, session TEXT, deviceToken TEXT, fields TEXT, at REAL",
    "passwords": "uid INTEGER PRIMARY KEY, sha256 TEXT",
    "password_changes": "id INTEGER PRIMARY KEY, uid INTEGER, session TEXT, at REAL",
    "reads": "uid INTEGER, messageid INTEGER, at REAL, PRIMARY KEY (uid, messageid)",
    "uploads": "key TEXT PRIMARY KEY, size INTEGER, sha256 TEXT, content_type TEXT, at REAL",
    "submissions": "id INTEGER PRIMARY KEY, uid INTEGER, session TEXT, submitJson TEXT, at REAL",
}
HIDDEN = {"password", "oldpass", "newpass", "newpass2"}  # never written to the calls log


class State:
    def __init__(self, folder):
        self.folder, self.lock = folder, threading.Lock()
        self.con = sqlite3.connect(os.path.join(folder, "state.sqlite"), check_same_thread=False, isolation_level=None)
        self.con.row_factory = sqlite3.Row
        for name, cols in TABLES.items():
            self.con.execute(f"CREATE TABLE IF NOT EXISTS {name} ({cols})")

    def q(self, sql, *args):
        with self.lock:
            return [dict(r) for r in self.con.execute(sql, args)]


def sha(b):
    return hashlib.sha256(b).hexdigest()


def make_pdf(text):
    """A real one-page PDF that shows text."""
    stream = ("BT /F1 20 Tf 72 720 Td (%s) Tj ET" % re.sub(r"[()\\]", "", text)).encode("latin-1", "replace")
    objs = [b"<< /Type /Catalog /Pages 2 0 R >>", b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            b"<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream),
            b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offsets = bytearray(b"%PDF-1.4\n"), []
    for i, obj in enumerate(objs, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n%s\nendobj\n" % (i, obj)
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + b"".join(b"%010d 00000 n \n" % o for o in offsets)
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
    return bytes(out)


def make_png(w=64, h=48):
    """A real RGB PNG (a colour gradient)."""
    rows = b"".join(b"\0" + bytes(c for x in range(w) for c in ((x * 4) % 256, (y * 5) % 256, 160)) for y in range(h))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def parse_multipart(body, content_type):
    """Returns ({field: text}, (filename, content_type, bytes) of the file part or None)."""
    boundary = re.search(r'boundary="?([^";]+)"?', content_type or "")
    fields, upload = {}, None
    if not boundary:
        return fields, upload
    for part in body.split(b"--" + boundary.group(1).encode())[1:-1]:
        head, _, data = part[2:].partition(b"\r\n\r\n")
        head, data = head.decode("utf-8", "replace"), data[:-2]
        name = re.search(r'(?<!file)name="?([^";\r\n]*)"?', head)
        filename = re.search(r'filename="([^"]*)"', head)
        ctype = re.search(r"(?im)^content-type:\s*(\S+)", head)
        if filename or (name and name.group(1) == "file"):
            upload = (filename.group(1) if filename else "", ctype.group(1) if ctype else None, data)
        elif name:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, upload


class Api:
    """The endpoints. Each takes the form fields and the session's user (None without a valid session)."""

    def __init__(self, data, state):
        self.data, self.state = data, state
        self.users = {u["uid"]: u for u in data["users"]}
        self.groups = {g["groupid"]: g for g in data["usergroups"]}
        self.elements = {e["elementid"]: e for f in data["forms"] for e in f["formElements"]}

    def password_ok(self, user, password):
        changed = self.state.q("SELECT sha256 FROM passwords WHERE uid = ?", user["uid"])
        return sha(password.encode()) == changed[0]["sha256"] if changed else password == user["password"]

    def login(self, f, _):
        email, password = f.get("username", "").strip().lower(), f.get("password", "")
        if not email or not password:
            return {"error": "Missing username or password"}
        user = next((u for u in self.users.values() if u["email"].lower() == email), None)
        if user is None or not self.password_ok(user, password):
            return {"error": "Wrong username or password"}
        session = secrets.token_hex(16)
        self.state.q("INSERT INTO sessions VALUES (?, ?, ?, ?, ?, ?)", session, user["uid"], time.time(),
                     f.get("deviceToken"), f.get("os"), f.get("clientId"))
        return {"session": session}

    def getForms(self, _, user):
        mine = set(user["usergroups"])
        u = {k: user[k] for k in ("uid", "email", "name", "useraccess", "stateboxdefaulton", "submitcustomer")}
        u["usergroups"] = [dict(user_uid=user["uid"], **self.groups[g]) for g in user["usergroups"]]
        forms = [self.form(f) for f in self.data["forms"] if mine & set(f["usergroups"])]
        products = [dict({k: v for k, v in p.items() if k != "usergroups"},
                         productUsergroups=[{"product_id": p["product_id"], "usergroup_id": g} for g in p["usergroups"]])
                    for p in self.data["products"] if mine & set(p["usergroups"])]
        return {"user": u, "forms": forms, "standard_forms": [f for f in forms if f["generalform"]], "products": products}

    def form(self, f):
        out = {k: f.get(k) for k in ("formId", "sorting", "generalform", "formtype", "taskformId", "taskform_property", "formName", "formImage")}
        out["formUsergroups"] = [{"usergroup_id": g} for g in f["usergroups"]]
        out["formElements"] = []
        for i, e in enumerate(f["formElements"], 1):
            el = dict(sorting=i, form_id=f["formId"], elementUnit=None, maxchars=None, elementList=None, elementDisplayimage=None,
                      elementTagname=None, element_show=None, elementOptionalValue=True, elementEditableValue=True, elementProperties={})
            el.update(e)
            if el["elementList"]:
                lst = el["elementList"]
                el["elementList"] = dict(lst, listItems=[dict(item, list_id=lst["listId"]) for item in lst["listItems"]])
            out["formElements"].append(el)
        return out

    def getDocuments(self, _, user):
        return {"documents": self.data["documents"]}

    def getMessages(self, _, user):
        read = {r["messageid"] for r in self.state.q("SELECT messageid FROM reads WHERE uid = ?", user["uid"])}
        return {"messages": [dict(m, read=m["messageid"] in read) for m in self.data["messages"]]}

    def readMessage(self, f, user):
        mid = int(f["messageid"]) if f.get("messageid", "").isdigit() else None
        if mid not in {m["messageid"] for m in self.data["messages"]}:
            return {"error": "Unknown message"}
        self.state.q("INSERT OR IGNORE INTO reads VALUES (?, ?, ?)", user["uid"], mid, time.time())
        return {}

    def getuploadurl(self, f, user, base):
        key = f.get("filename", "")
        if not key or key.startswith("/") or ".." in key.split("/"):
            return {"error": "Missing or bad filename"}
        policy = base64.b64encode(json.dumps({"key": key, "expires": time.time() + 3600}).encode()).decode()
        signature = base64.b64encode(hmac.new(SECRET, policy.encode(), hashlib.sha1).digest()).decode()
        return {"url": {"url": base + "/upload", "fields": {"key": key, "AWSAccessKeyId": "STANDIN", "policy": policy, "signature": signature}}}

    def upload(self, fields, file):
        """The storage the getuploadurl answer points to. Returns the HTTP status (204 = stored)."""
        policy, signature = fields.get("policy", ""), fields.get("signature", "")
        good = base64.b64encode(hmac.new(SECRET, policy.encode(), hashlib.sha1).digest()).decode()
        try:
            pol = json.loads(base64.b64decode(policy))
        except ValueError:
            return 400
        if not hmac.compare_digest(good, signature) or pol["key"] != fields.get("key") or pol["expires"] < time.time():
            return 403
        if file is None:
            return 400
        path = os.path.join(self.state.folder, "uploads", fields["key"])
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as out:
            out.write(file[2])
        self.state.q("INSERT OR REPLACE INTO uploads VALUES (?, ?, ?, ?, ?)", fields["key"], len(file[2]), sha(file[2]), file[1], time.time())
        return 204

    def submitPackage(self, f, user):
        try:
            pack = json.loads(f.get("submitJson", ""))
        except ValueError:
            return {"error": "submitJson is not JSON"}
        if not isinstance(pack, dict) or not isinstance(pack.get("values"), list):
            return {"error": "submitJson has no values"}
        self.state.q("INSERT INTO submissions (uid, session, submitJson, at) VALUES (?, ?, ?, ?)",
                     user["uid"], f["session"], json.dumps(pack), time.time())
        return {}

    def changePassword(self, f, user):
        if not self.password_ok(user, f.get("oldpass", "")):
            return {"error": "Wrong old password"}
        if not f.get("newpass") or f.get("newpass") != f.get("newpass2"):
            return {"error": "The new passwords do not match"}
        self.state.q("INSERT OR REPLACE INTO passwords VALUES (?, ?)", user["uid"], sha(f["newpass"].encode()))
        self.state.q("INSERT INTO password_changes (uid, session, at) VALUES (?, ?, ?)", user["uid"], f["session"], time.time())
        return {}

    def snapshot(self):
        s = {name: self.state.q(f"SELECT * FROM {name}") for name in TABLES if name != "passwords"}
        for sub in s["submissions"]:
            sub["submitJson"] = pack = json.loads(sub["submitJson"])
            sub["images"] = [{"file": v["stringValue"], "uploaded": bool(self.state.q("SELECT 1 FROM uploads WHERE key = ?", "formimage/" + v["stringValue"]))}
                             for v in pack["values"] if v.get("stringValue") and self.elements.get(v.get("elementId"), {}).get("elementType") in (8, 12)]
        for call in s["calls"]:
            call["fields"] = json.loads(call["fields"])
        return s

    def reset(self):
        for name in TABLES:
            self.state.q(f"DELETE FROM {name}")
        for root, _, files in os.walk(os.path.join(self.state.folder, "uploads")):
            for name in files:
                os.remove(os.path.join(root, name))


ROUTES = {"/api/login": "login", "/api/getForms": "getForms", "/api/getDocuments": "getDocuments", "/api/getMessages": "getMessages",
          "/api/readMessage": "readMessage", "/api/getuploadurl": "getuploadurl", "/client/assa/submitPackage": "submitPackage",
          "/api/changePassword": "changePassword"}


class Handler(BaseHTTPRequestHandler):
    api = None
    quiet = False

    def log_message(self, fmt, *args):
        if not self.quiet:
            sys.stderr.write("stand-in: %s\n" % (fmt % args))

    def handle(self):
        try:
            super().handle()
        except (ssl.SSLError, ConnectionError) as e:  # e.g. a client that does not trust the certificate
            self.log_message("connection dropped: %s", e)

    def base(self):
        return "https://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                data += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    return data
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def send(self, status, data=b"", ctype="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Connection", "close")
        if status != 204:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if status != 204:
            self.wfile.write(data)

    def send_json(self, obj, status=200):
        self.send(status, json.dumps(obj, ensure_ascii=False).replace("{base}", self.base()).encode())

    def do_GET(self):
        path = urlsplit(self.path).path
        name = re.fullmatch(r"/files/([\w.-]+)\.(pdf|png|html)", path)
        if path == "/test/state":
            self.send_json(self.api.snapshot())
        elif name and name.group(2) == "pdf":
            self.send(200, make_pdf(name.group(1)), "application/pdf")
        elif name and name.group(2) == "png":
            self.send(200, make_png(), "image/png")
        elif name:
            self.send(200, b"<!doctype html><title>%s</title><h1>%s</h1>" % ((name.group(1).encode(),) * 2), "text/html; charset=utf-8")
        else:
            self.send_json({"error": "Not found"}, 404)

    def do_POST(self):
        url, body = urlsplit(self.path), self.body()
        if url.path == "/upload":
            return self.send(self.api.upload(*parse_multipart(body, self.headers.get("Content-Type"))))
        if url.path == "/test/reset":
            self.api.reset()
            return self.send_json({})
        if url.path not in ROUTES:
            return self.send_json({"error": "Unknown endpoint"}, 404)
        fields = dict(parse_qsl(url.query, keep_blank_values=True))
        fields.update(parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True))
        state = self.api.state
        state.q("INSERT INTO calls (endpoint, session, deviceToken, fields, at) VALUES (?, ?, ?, ?, ?)", url.path, fields.get("session"),
                fields.get("deviceToken"), json.dumps({k: ("***" if k in HIDDEN else v) for k, v in fields.items()}, ensure_ascii=False), time.time())
        row = state.q("SELECT uid FROM sessions WHERE session = ?", fields.get("session", ""))
        for key in ("deviceToken", "os", "clientId"):
            if row and key in fields:
                state.q(f"UPDATE sessions SET {key} = ? WHERE session = ?", fields[key], fields["session"])
        user = self.api.users.get(row[0]["uid"]) if row else None
        if url.path != "/api/login" and user is None:
            return self.send_json({"sessionerror": "Invalid or missing session"})
        method = getattr(self.api, ROUTES[url.path])
        self.send_json(method(fields, user, self.base()) if url.path == "/api/getuploadurl" else method(fields, user))


def main():
    p = argparse.ArgumentParser(description="HTTPS stand-in for the app's backend")
    p.add_argument("--port", type=int, default=8443)
    p.add_argument("--state", default=None, help="directory for state.sqlite and uploads (default: a new temp dir)")
    p.add_argument("--data", default=os.path.join(HERE, "data.json"))
    p.add_argument("--quiet", action="store_true", help="no request log on stderr")
    a = p.parse_args()
    folder = a.state or tempfile.mkdtemp(prefix="mdstandin-")
    os.makedirs(folder, exist_ok=True)
    with open(a.data, encoding="utf-8") as f:
        Handler.api, Handler.quiet = Api(json.load(f), State(folder)), a.quiet
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    httpd = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    stop = lambda *_: threading.Thread(target=httpd.shutdown).start()
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("READY https://127.0.0.1:%d state=%s" % (httpd.server_port, folder), flush=True)
    httpd.serve_forever()
    httpd.server_close()
    Handler.api.state.con.close()


if __name__ == "__main__":
    main()
