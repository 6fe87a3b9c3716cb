#!/usr/bin/env python3
"""A stand-in for the signage server, for running the player here (the real server can't be had).

It does the real work on the files of one folder: a pairing code for each unpaired device key,
pairing by code, the paired manifest built from the folder's display.json (sha256, size, content
type and URL computed from the media files), media served with Range, events received and counted.

    python3 stubs/signage_server.py FOLDER [--port 8080] [--paired]

POST /api/pair?code=ABC123 pairs the key that holds that code. --paired pairs every key at its
first poll. It listens on 127.0.0.1 only.
"""
import argparse
import hashlib
import json
import mimetypes
import os
import secrets
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlparse

CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
CODE_SECONDS = 600
POLL_SECONDS = 15


class State:
    def __init__(self, folder, pair_all):
        self.folder = folder
        self.pair_all = pair_all
        self.codes = {}  # key -> (code, expires at)
        self.paired = set()
        self.received = {"events": 0, "errors": 0}

    def code_for(self, key):
        code, expires = self.codes.get(key, (None, 0))
        if time.time() >= expires:
            code = "".join(secrets.choice(CODE_LETTERS) for _ in range(6))
            expires = time.time() + CODE_SECONDS
            self.codes[key] = (code, expires)
        return code, int(expires - time.time())

    def pair(self, code):
        for key, (held, expires) in list(self.codes.items()):
            if held == code.upper() and time.time() < expires:
                self.paired.add(key)
                del self.codes[key]
                return True
        return False

    def media(self, name, base):
        path = os.path.join(self.folder, name)
        digest = hashlib.sha256()
        with open(path, "rb") as f:
            for block in iter(lambda: f.read(65536), b""):
                digest.update(block)
        content_type = mimetypes.guess_type(path)[0] or "application/octet-stream"
        return {
            "sha256": digest.hexdigest(),
            "size": os.path.getsize(path),
            "contentType": content_type,
            "kind": "video" if content_type.startswith("video/") else "image",
            "url": base + "/media/" + quote(name),
        }

    def manifest(self, base):
        with open(os.path.join(self.folder, "display.json")) as f:
            desc = json.load(f)
        playlists = []
        for p in desc.get("playlists", []):
            items = []
            for it in p.get("items", []):
                item = {"mediaId": it.get("mediaId", it["file"]), "durationMs": it.get("durationMs", 0)}
                item.update(self.media(it["file"], base))
                items.append(item)
            playlists.append({"id": p["id"], "shuffle": p.get("shuffle", False),
                              "transition": p.get("transition", "cut"), "items": items})
        return {
            "status": "paired",
            "pollSeconds": desc.get("pollSeconds", POLL_SECONDS),
            "serverTime": datetime.now(timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z"),
            "display": desc["display"],
            "defaultPlaylistId": desc.get("defaultPlaylistId"),
            "schedules": desc.get("schedules", []),
            "playlists": playlists,
        }


class Handler(BaseHTTPRequestHandler):
    state = None

    def send_json(self, status, body, headers=()):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def send_error_json(self, status, message):
        request_id = uuid.uuid4().hex[:12]
        self.send_json(status, {"error": {"message": message, "requestId": request_id}},
                       [("X-Request-Id", request_id)])

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/api/device/manifest":
            return self.manifest(url)
        if url.path.startswith("/media/"):
            return self.media(unquote(url.path[len("/media/"):]))
        self.send_error_json(404, "not found")

    def do_POST(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if url.path == "/api/pair":
            code = parse_qs(url.query).get("code", [""])[0]
            if self.state.pair(code):
                print(f"paired code {code}", flush=True)
                return self.send_json(200, {"paired": code})
            return self.send_error_json(404, f"no device holds code {code}")
        if url.path == "/api/device/events":
            if not self.headers.get("X-Device-Key"):
                return self.send_error_json(401, "missing X-Device-Key")
            try:
                sent = json.loads(body)
            except ValueError:
                return self.send_error_json(400, "body is not JSON")
            counts = {"events": len(sent.get("events", [])), "errors": len(sent.get("errors", []))}
            with open(os.path.join(self.state.folder, "events.log"), "a") as f:
                f.write(json.dumps(sent) + "\n")
            for kind in counts:
                self.state.received[kind] += counts[kind]
            print(f"events: {counts['events']} events, {counts['errors']} errors "
                  f"(in all {self.state.received['events']}, {self.state.received['errors']})", flush=True)
            return self.send_json(200, counts)
        self.send_error_json(404, "not found")

    def manifest(self, url):
        key = self.headers.get("X-Device-Key")
        if not key:
            return self.send_error_json(401, "missing X-Device-Key")
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        print(f"poll from key {key[:8]}: {json.dumps(query)}", flush=True)
        if self.state.pair_all:
            self.state.paired.add(key)
        if key not in self.state.paired:
            code, expires_in = self.state.code_for(key)
            print(f"key {key[:8]} is unpaired, code {code}", flush=True)
            return self.send_json(200, {"status": "unpaired", "code": code, "codeExpiresIn": expires_in,
                                        "pollSeconds": POLL_SECONDS})
        self.send_json(200, self.state.manifest("http://" + self.headers.get("Host")))

    def media(self, name):
        path = os.path.join(self.state.folder, name)
        if os.path.dirname(os.path.normpath(name)) or not os.path.isfile(path):
            return self.send_error_json(404, f"no media {name}")
        size = os.path.getsize(path)
        start = 0
        ranged = self.headers.get("Range", "")
        if ranged.startswith("bytes="):
            start = int(ranged[len("bytes="):].split("-")[0] or 0)
            if start >= size:
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{size}")
                self.send_header("Content-Length", "0")
                return self.end_headers()
            self.send_response(206)
            self.send_header("Content-Range", f"bytes {start}-{size - 1}/{size}")
        else:
            self.send_response(200)
        self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.send_header("Content-Length", str(size - start))
        self.end_headers()
        with open(path, "rb") as f:
            f.seek(start)
            self.wfile.write(f.read())

    def log_message(self, fmt, *args):
        print("%s %s" % (self.command, self.path.split("?")[0]), flush=True)


def main():
    parser = argparse.ArgumentParser(description="Stand-in signage server")
    parser.add_argument("folder", help="folder with display.json and the media files")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--paired", action="store_true", help="pair every key at its first poll")
    args = parser.parse_args()
    Handler.state = State(os.path.abspath(args.folder), args.paired)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"signage stand-in on http://127.0.0.1:{args.port}, serving {args.folder}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
