#!/usr/bin/env python3
"""Stand-in for the keyboard's backend hosts, for test runs on one machine.

The Java code talks to five placeholder hosts over HTTPS. None of them exists, so this
one process answers for all five on 127.0.0.1:443:

  stats-host.example     GET  /api/stats/features?...   FeatureFlags.java
  stats-service.example  POST /api/stats/ping             UsageStats.java
  reports.example        POST /api/logs/{diagnostics,anonymous,improvement}   InputReports.java
  updates.example        GET  /ota/<stable|test>/<latest|oversea>.json, and the APK it names
                                                          ManualUpdater.java, ApkDownloader.java
  downloads.example      GET  /models/<path>              Dictation.java, ChunkedModelDownloader.java

Nothing is canned: answers are built from files in the data dir, and received bodies are
stored there. The per-device translation grant is a licence check: the feature answer
always says "translation": false, whatever the feature file holds. Files under DATA (those marked * are written by this program):

  * hosts                  jdk.net.hosts.file: the five hosts, localhost and this machine's name
  * truststore.jks         Java trust store (JKS, password "standin") holding tls/ca.pem
  * tls/ca.pem, ca.key     a private CA; kept and reused while valid
  * tls/cert.pem, key.pem  the server certificate, SAN = the five hosts, signed by the CA
    features.json          feature switches: {"all": {...}, "stable": {...}, "test": {...}}
                           (optional; a channel's own map overrides "all")
    updates/<stable|test>/<latest|oversea>/release.json + one *.apk
                           release.json: {"name": "2.3.5.0", "versionCode": 111,
                           "body": "notes", optional "packageName", "file" (which .apk)}
    models/<path>          served as is, with ranges
  * received/ping.jsonl    one line per ping body
  * received/features.jsonl  one line per feature query (its parameters)
  * received/logs/<diagnostics|anonymous|improvement>/<seq>.json   each report body as received

Usage: python3 standin.py --data DIR [--port 443] [--bind 127.0.0.1] [--flags FILE] [--stdin-watch]
       python3 standin.py --data DIR --prepare-only
Prints one line "ready port=... data=... truststore=... password=..." on stdout when it is
listening; logs go to stderr. Stops on SIGTERM or SIGINT. Needs the openssl command.
Python 3.11, standard library only.
"""

import argparse
import email.utils
import hashlib
import http.server
import json
import os
import re
import shutil
import signal
import socket
import ssl
import struct
import subprocess
import sys
import tempfile
import threading
import time
import urllib.parse

HOSTS = ("stats-host.example", "stats-service.example", "reports.example",
         "updates.example", "downloads.example")
TRUST_PASSWORD = "standin"
MAX_POST = 1 << 20          # larger report bodies get 413, which the client counts as done
CHUNK = 64 * 1024


def log(message):
    print(time.strftime("%H:%M:%S"), message, file=sys.stderr, flush=True)


def write_atomic(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    fd, tmp = tempfile.mkstemp(dir=os.path.dirname(path), prefix=".tmp-")
    with os.fdopen(fd, "wb") as out:
        out.write(data)
    os.replace(tmp, path)


# ---------------------------------------------------------------- certificate and trust store

def cert_usable(path):
    """True when the certificate names every host and is valid for at least another day."""
    try:
        info = ssl._ssl._test_decode_cert(path)
    except Exception:
        return False
    names = {value for kind, value in info.get("subjectAltName", ()) if kind == "DNS"}
    return set(HOSTS) <= names and ssl.cert_time_to_seconds(info["notAfter"]) > time.time() + 86400


def cert_usable_ca(path):
    try:
        info = ssl._ssl._test_decode_cert(path)
        return ssl.cert_time_to_seconds(info["notAfter"]) > time.time() + 30 * 86400
    except Exception:
        return False


def make_certificates(tls):
    os.makedirs(tls, exist_ok=True)
    ca, ca_key = os.path.join(tls, "ca.pem"), os.path.join(tls, "ca.key")
    cert, key = os.path.join(tls, "cert.pem"), os.path.join(tls, "key.pem")
    if cert_usable(cert) and os.path.isfile(key) and os.path.isfile(ca):
        return ca, cert, key
    if shutil.which("openssl") is None:
        sys.exit("standin: the openssl command is needed to make the certificate")
    run = lambda *args: subprocess.run(["openssl", *args], check=True, capture_output=True)
    if not (os.path.isfile(ca_key) and os.path.isfile(ca)) or not cert_usable_ca(ca):
        run("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", ca_key, "-out", ca,
            "-days", "3650", "-subj", "/CN=Local stand-in test CA",
            "-addext", "keyUsage=critical,keyCertSign,cRLSign")
    san = ",".join("DNS:" + host for host in HOSTS)
    run("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
        "-days", "825", "-subj", "/CN=" + HOSTS[0], "-CA", ca, "-CAkey", ca_key,
        "-addext", "subjectAltName=" + san,
        "-addext", "basicConstraints=critical,CA:FALSE",
        "-addext", "keyUsage=critical,digitalSignature,keyEncipherment",
        "-addext", "extendedKeyUsage=serverAuth")
    log("made a new server certificate " + cert)
    return ca, cert, key


def jks_truststore(der_certs, password):
    """A JKS key store holding trusted-certificate entries (format version 2)."""
    def utf(text):
        raw = text.encode("utf-8")
        return struct.pack(">H", len(raw)) + raw
    body = struct.pack(">III", 0xFEEDFEED, 2, len(der_certs))
    now = int(time.time() * 1000)
    for alias, der in der_certs:
        body += struct.pack(">I", 2) + utf(alias) + struct.pack(">q", now)
        body += utf("X.509") + struct.pack(">I", len(der)) + der
    digest = hashlib.sha1(password.encode("utf-16-be") + b"Mighty Aphrodite" + body).digest()
    return body + digest


def write_hosts(path):
    lines = ["# written by standin.py: the stand-in hosts, plus local names",
             "127.0.0.1 localhost", "::1 localhost"]
    name = socket.gethostname()
    if name and name != "localhost":
        lines.append("127.0.0.1 " + name)
    lines.append("127.0.0.1 " + " ".join(HOSTS))
    write_atomic(path, ("\n".join(lines) + "\n").encode())


# ---------------------------------------------------------------- file serving with ranges

class FileInfo:
    """Size, sha256 and a strong ETag of a file, cached while size and mtime stay the same."""
    _cache = {}
    _lock = threading.Lock()

    @classmethod
    def of(cls, path):
        st = os.stat(path)
        stamp = (st.st_size, st.st_mtime_ns)
        with cls._lock:
            hit = cls._cache.get(path)
        if hit and hit[0] == stamp:
            return hit[1]
        digest = hashlib.sha256()
        with open(path, "rb") as f:
            for block in iter(lambda: f.read(1 << 20), b""):
                digest.update(block)
        info = {"size": st.st_size, "sha256": digest.hexdigest(),
                "etag": '"%s-%x"' % (digest.hexdigest()[:32], st.st_size),
                "modified": email.utils.formatdate(st.st_mtime, usegmt=True)}
        with cls._lock:
            cls._cache[path] = (stamp, info)
        return info


def parse_range(header, size):
    """None: ignore the header and send everything; "bad": 416; else (start, end) inclusive."""
    match = re.fullmatch(r"\s*bytes\s*=\s*(\d*)\s*-\s*(\d*)\s*", header or "")
    if not match or match.group(1) == match.group(2) == "":
        return None           # another unit, several ranges or nonsense: RFC 9110 lets us ignore it
    first, last = match.group(1), match.group(2)
    if first == "":           # suffix: the last N bytes
        count = int(last)
        return "bad" if count == 0 or size == 0 else (max(0, size - count), size - 1)
    start = int(first)
    end = size - 1 if last == "" else min(int(last), size - 1)
    if start >= size or (last != "" and int(last) < start):
        return "bad"
    return start, end


# ---------------------------------------------------------------- request handling

class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "standin/1"
    timeout = 60

    def log_message(self, fmt, *args):
        log("%s %s" % (self.headers.get("Host", "-") if hasattr(self, "headers") else "-",
                       fmt % args))

    # -- plumbing
    def route(self, method):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urllib.parse.urlsplit(self.path)
        path = url.path
        query = urllib.parse.parse_qs(url.query, keep_blank_values=True)
        routes = {
            "stats-host.example": [(r"/api/stats/features", "GET", self.features)],
            "stats-service.example": [(r"/api/stats/ping", "POST", self.ping)],
            "reports.example": [(r"/api/logs/(diagnostics|anonymous|improvement)", "POST",
                                 self.report)],
            "updates.example": [(r"/ota/(stable|test)/(latest|oversea)\.json", "GET",
                                 self.release),
                                (r"/ota/(stable|test)/(latest|oversea)/([^/]+)", "GET",
                                 self.apk)],
            "downloads.example": [(r"/models/(.+)", "GET", self.model)],
        }
        if host not in routes:
            return self.send_json(421, {"ok": False, "error": "unknown host " + host})
        allowed = []
        for pattern, verb, action in routes[host]:
            match = re.fullmatch(pattern, path)
            if match:
                if verb == method or (verb == "GET" and method == "HEAD"):
                    return action(match, query)
                allowed.append(verb)
        if allowed:
            allowed += ["HEAD"] if "GET" in allowed else []
            return self.send_json(405, {"ok": False, "error": "method"},
                                  {"Allow": ", ".join(allowed)})
        return self.send_json(404, {"ok": False, "error": "not found"})

    def do_GET(self):
        self.route("GET")

    def do_HEAD(self):
        self.route("HEAD")

    def do_POST(self):
        self.route("POST")

    def send_json(self, status, value, headers=None):
        body = json.dumps(value, ensure_ascii=False, separators=(",", ":")).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def read_json_body(self):
        """Returns (raw bytes, parsed object), or answers the error itself and returns None."""
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            self.close_connection = True
            self.send_json(411, {"ok": False, "error": "length required"})
            return None
        try:
            length = int(self.headers.get("Content-Length", ""))
        except ValueError:
            self.close_connection = True
            self.send_json(411, {"ok": False, "error": "length required"})
            return None
        if length > MAX_POST:
            self.close_connection = True
            self.send_json(413, {"ok": False, "error": "too large"})
            return None
        raw = self.rfile.read(length)
        try:
            value = json.loads(raw.decode("utf-8"))
            if not isinstance(value, dict):
                raise ValueError("not an object")
        except ValueError as error:
            self.send_json(400, {"ok": False, "error": "bad json: %s" % error})
            return None
        return raw, value

    @property
    def data(self):
        return self.server.data

    # -- stats-host.example
    def features(self, match, query):
        channel = query.get("channel", [""])[0]
        if channel not in ("", "stable", "test"):
            return self.send_json(400, {"ok": False, "error": "unknown channel"})
        try:
            with open(self.server.flags_file, "rb") as f:
                table = json.load(f)
            if not isinstance(table, dict) or not all(isinstance(v, dict) for v in table.values()):
                raise ValueError("want {\"all\"|\"stable\"|\"test\": {feature: bool}}")
        except FileNotFoundError:
            table = {}
        except ValueError as error:
            log("features file %s: %s" % (self.server.flags_file, error))
            return self.send_json(500, {"ok": False, "error": "feature table unreadable"})
        features = {}
        for source in ("all", channel):
            for key, value in table.get(source, {}).items():
                if isinstance(value, bool):
                    features[key] = value
        # The per-device translation grant is a licence check; the stand-in never grants it.
        for key in list(features):
            if key.lower().startswith("translation"):
                features[key] = False
        features["translation"] = False
        if len(json.dumps(features)) > 16000:
            log("features answer is over 16 KiB: FeatureFlags.fetchGet cuts it and rejects it")
        self.server.append_line("features.jsonl", json.dumps(
            {"time": int(time.time() * 1000), **{k: v[0] for k, v in query.items()}},
            ensure_ascii=False))
        self.send_json(200, {"ok": True, "channel": channel or "all", "features": features})

    # -- stats-service.example
    def ping(self, match, query):
        got = self.read_json_body()
        if got is None:
            return
        raw, value = got
        line = raw.decode("utf-8")
        if "\n" in line or "\r" in line:
            line = json.dumps(value, ensure_ascii=False, separators=(",", ":"))
        self.server.append_line("ping.jsonl", line)
        self.send_json(200, {"ok": True})

    # -- reports.example
    def report(self, match, query):
        got = self.read_json_body()
        if got is None:
            return
        name = self.server.store_report(match.group(1), got[0])
        self.send_json(200, {"ok": True, "stored": name})

    # -- updates.example
    def release_dir(self, channel, region):
        folder = os.path.join(self.data, "updates", channel, region)
        try:
            with open(os.path.join(folder, "release.json"), "rb") as f:
                meta = json.load(f)
        except FileNotFoundError:
            return None
        apks = sorted(n for n in os.listdir(folder) if n.lower().endswith(".apk"))
        name = meta.get("file") or (apks[0] if len(apks) == 1 else None)
        if not name or not os.path.isfile(os.path.join(folder, name)):
            raise ValueError("%s: need exactly one .apk or a \"file\" entry" % folder)
        return meta, os.path.join(folder, name)

    @staticmethod
    def asset_name(channel, region, version):
        """An asset name ManualUpdater.apkAsset accepts: ends in .apk, holds "test" exactly on
        the test channel, "oversea" exactly for oversea, never "diagnostic"."""
        def accepted(name):
            n = name.lower()
            return (n.endswith(".apk") and ("oversea" in n) == (region == "oversea")
                    and ("test" in n) == (channel == "test") and "diagnostic" not in n)
        parts = ["soldalia"] + ["test"] * (channel == "test") + ["oversea"] * (region == "oversea")
        safe = re.sub(r"[^A-Za-z0-9._]+", "-", str(version)).strip("-.")
        for candidate in ("-".join(parts + [safe] * bool(safe)) + ".apk", "-".join(parts) + ".apk"):
            if accepted(candidate):
                return candidate
        raise AssertionError("no acceptable asset name")

    def release(self, match, query):
        channel, region = match.group(1), match.group(2)
        try:
            found = self.release_dir(channel, region)
        except ValueError as error:
            log(str(error))
            return self.send_json(500, {"ok": False, "error": "release unreadable"})
        if found is None:
            return self.send_json(404, {"ok": False, "error": "no release on this channel"})
        meta, apk = found
        info = FileInfo.of(apk)
        asset = self.asset_name(channel, region, meta.get("name", ""))
        release = {"name": meta.get("name", ""), "body": meta.get("body", ""), "channel": channel,
                   "published_at": time.strftime("%Y-%m-%dT%H:%M:%SZ",
                                                 time.gmtime(os.path.getmtime(apk))),
                   "assets": [{"name": asset, "size": info["size"], "sha256": info["sha256"],
                               "content_type": "application/vnd.android.package-archive",
                               "browser_download_url": "https://updates.example/ota/%s/%s/%s"
                                                       % (channel, region, asset)}]}
        for key in ("versionCode", "packageName"):      # without versionCode the client reads the body
            if key in meta:
                release[key] = meta[key]
        self.send_json(200, release)

    def apk(self, match, query):
        channel, region, asset = match.groups()
        try:
            found = self.release_dir(channel, region)
        except ValueError as error:
            log(str(error))
            found = None
        if found is None or asset != self.asset_name(channel, region, found[0].get("name", "")):
            return self.send_json(404, {"ok": False, "error": "not found"})
        self.send_file(found[1], "application/vnd.android.package-archive")

    # -- downloads.example
    def model(self, match, query):
        root = os.path.realpath(os.path.join(self.data, "models"))
        path = os.path.realpath(os.path.join(root, urllib.parse.unquote(match.group(1))))
        if not path.startswith(root + os.sep) or not os.path.isfile(path):
            return self.send_json(404, {"ok": False, "error": "not found"})
        self.send_file(path, "application/octet-stream")

    # -- byte ranges (RFC 9110 §14), identity encoding only
    def send_file(self, path, content_type):
        info = FileInfo.of(path)
        size = info["size"]
        wanted = self.headers.get("Range")
        if_range = self.headers.get("If-Range")
        if wanted is not None and if_range is not None:
            if_range = if_range.strip()
            if if_range.startswith('"') or if_range.startswith("W/"):
                honour = if_range == info["etag"]        # strong comparison
            else:
                honour = if_range == info["modified"]
            if not honour:
                wanted = None                            # validator changed: whole file, 200
        span = parse_range(wanted, size) if wanted is not None else None
        common = {"Accept-Ranges": "bytes", "ETag": info["etag"],
                  "Last-Modified": info["modified"], "Cache-Control": "no-cache"}
        if span == "bad":
            self.send_response(416)
            for name, value in common.items():
                self.send_header(name, value)
            self.send_header("Content-Range", "bytes */%d" % size)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        start, end = span if span else (0, size - 1)
        self.send_response(206 if span else 200)
        for name, value in common.items():
            self.send_header(name, value)
        self.send_header("Content-Type", content_type)
        if span:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        self.send_header("Content-Length", str(end - start + 1))
        self.end_headers()
        if self.command == "HEAD":
            return
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            while left > 0:
                block = f.read(min(CHUNK, left))
                if not block:
                    raise OSError("file shrank while serving " + path)
                self.wfile.write(block)
                left -= len(block)


class Server(http.server.ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, address, data, flags_file, context):
        self.data, self.flags_file, self.context = data, flags_file, context
        self.write_lock = threading.Lock()
        family = socket.AF_INET6 if ":" in address[0] else socket.AF_INET
        self.address_family = family
        super().__init__(address, Handler)

    def finish_request(self, request, client_address):
        # The TLS handshake runs here, on the connection's own thread, not in accept().
        request.settimeout(30)
        try:
            tls = self.context.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError) as error:
            log("TLS handshake from %s failed: %s" % (client_address[0], error))
            return
        try:
            self.RequestHandlerClass(tls, client_address, self)
        except (ConnectionError, ssl.SSLError, TimeoutError) as error:
            log("connection from %s ended: %s" % (client_address[0], error))
        finally:
            try:
                tls.close()
            except OSError:
                pass

    def append_line(self, name, line):
        path = os.path.join(self.data, "received", name)
        with self.write_lock:
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "a", encoding="utf-8") as f:
                f.write(line + "\n")

    def store_report(self, kind, raw):
        folder = os.path.join(self.data, "received", "logs", kind)
        with self.write_lock:
            os.makedirs(folder, exist_ok=True)
            taken = [int(n[:6]) for n in os.listdir(folder) if re.fullmatch(r"\d{6}\.json", n)]
            name = "%06d.json" % (max(taken, default=0) + 1)
            write_atomic(os.path.join(folder, name), raw)
        return name


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--data", required=True, help="data dir (created if missing)")
    parser.add_argument("--port", type=int, default=443, help="default 443; 0 picks a free port")
    parser.add_argument("--bind", default="127.0.0.1", help="loopback address to listen on")
    parser.add_argument("--flags", help="feature table (default DATA/features.json)")
    parser.add_argument("--prepare-only", action="store_true",
                        help="write tls/, truststore.jks and hosts, then exit (e.g. at build time, so "
                             "they exist before the test JVM starts)")
    parser.add_argument("--stdin-watch", action="store_true",
                        help="also stop when standard input closes (e.g. the JVM that started it died)")
    args = parser.parse_args()

    data = os.path.abspath(args.data)
    os.makedirs(data, exist_ok=True)
    ca, cert, key = make_certificates(os.path.join(data, "tls"))
    with open(ca) as f:
        der = ssl.PEM_cert_to_DER_cert(f.read())
    truststore = os.path.join(data, "truststore.jks")
    write_atomic(truststore, jks_truststore([("standin-ca", der)], TRUST_PASSWORD))
    write_hosts(os.path.join(data, "hosts"))
    if args.prepare_only:
        return

    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.minimum_version = ssl.TLSVersion.TLSv1_2
    context.load_cert_chain(cert, key)
    try:
        server = Server((args.bind, args.port), data,
                        os.path.abspath(args.flags or os.path.join(data, "features.json")), context)
    except OSError as error:
        sys.exit("standin: cannot listen on %s:%d: %s" % (args.bind, args.port, error))

    stop = threading.Event()
    signalled = []  # a handler runs between the main thread's steps, maybe inside stop.wait's lock
    signal.signal(signal.SIGTERM, lambda *_: signalled.append(1))
    signal.signal(signal.SIGINT, lambda *_: signalled.append(1))
    worker = threading.Thread(target=server.serve_forever, name="standin", daemon=True)
    worker.start()
    if args.stdin_watch:
        threading.Thread(target=lambda: (sys.stdin.buffer.raw.readall(), stop.set()), daemon=True).start()
    print("ready port=%d data=%s hosts=%s truststore=%s password=%s"
          % (server.server_address[1], data, os.path.join(data, "hosts"), truststore,
             TRUST_PASSWORD), flush=True)
    while not stop.wait(1) and not signalled:
        pass
    server.shutdown()
    server.server_close()
    log("stopped")


if __name__ == "__main__":
    main()
