#!/usr/bin/env python3
"""Stand-in for the Quans web service (stdlib only): a small working replacement of the pages
and the device API that the app calls, on http://localhost:8765 (BuildConfigCompat.WEB_URL).

Pages (/, /settings, /login, /mobile_login, /mobile_review, ...) show a device pin in
<div id="aq-device-token" data-token="..."> per browser session; /mobile_review?fill=F&pid=P
assigns a fill to a portfolio. The API (JSON, device token in the X-Device-Token header):
  POST /api/pair {pin}                       -> {token}, once per pin
  POST /api/ingest {idem, conv, text, time}  -> {items: [fill]}, recorded once per idem
  POST /api/heartbeat {hook_on, access, version} -> {ok}
  GET  /api/notices                          -> {notices: [{id, title, body, path}]}
  GET  /api/reviews/pending                  -> {count}
  GET  /api/app_manifest                     -> {version_code, version_name, apk_url, pin_overlay}
  GET  <apk_url>                             -> the APK file
Portfolios, notices and the app manifest come from data.json beside this file.
"""
import json
import os
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)

lock = threading.Lock()
sessions = {}   # session cookie -> pin
pins = {}       # pin -> token once exchanged, else None
devices = {}    # token -> {"fills": [...], "beats": [...], "seen": {idem: fill}}


def parse_fill(text):
    """A broker's trade alert, e.g. "[키움증권] 삼성전자 매수 체결 10주 71,500원", as side, ticker, qty, price, broker."""
    broker = re.search(r"\[([^\]]+)\]", text)
    qty = re.search(r"([\d,]+)\s*주", text)
    price = re.search(r"([\d,]+(?:\.\d+)?)\s*원", text)
    words = re.sub(r"\[[^\]]*\]", " ", text).split()
    ticker = next((w for w in words if not re.search(r"\d|체결|매수|매도|매입|매각|주문|:", w)), "")
    return {
        "side": "buy" if re.search("매수|매입", text) else "sell",
        "ticker": ticker,
        "qty": int(qty.group(1).replace(",", "")) if qty else 0,
        "price": float(price.group(1).replace(",", "")) if price else None,
        "broker": broker.group(1) if broker else "",
    }


def route(fill):
    """One holder of the ticker: recorded (auto_record) or target; several: candidates; none: every portfolio."""
    pfs = DATA["portfolios"]
    holders = [p for p in pfs if fill["ticker"] in p["tickers"]]
    brief = lambda p: {"pid": p["pid"], "nickname": p["nickname"]}
    if len(holders) == 1:
        fill["target"] = brief(holders[0])
        fill["recorded"] = bool(holders[0].get("auto_record"))
    else:
        fill["candidates"] = [brief(p) for p in (holders or pfs)]
    return fill


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="application/json; charset=utf-8", headers=()):
        data = body if isinstance(body, bytes) else (
            json.dumps(body, ensure_ascii=False) if ctype.startswith("application/json") else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def device(self):
        return devices.get(self.headers.get("X-Device-Token", ""))

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(n) or b"{}")

    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        with lock:
            dev = self.device()
            if u.path == "/api/notices":
                return self.reply(200, {"notices": DATA["notices"]})
            if u.path == "/api/reviews/pending":
                if dev is None:
                    return self.reply(401, {"error": "device"})
                return self.reply(200, {"count": sum(1 for f in dev["fills"] if not f.get("recorded"))})
            if u.path == "/api/app_manifest":
                return self.reply(200, DATA["app"])
            if u.path == DATA["app"]["apk_url"]:
                with open(os.path.join(HERE, DATA["apk_file"]), "rb") as f:
                    return self.reply(200, f.read(), "application/vnd.android.package-archive")
            if u.path.startswith("/api/"):
                return self.reply(404, {"error": "not found"})
            if u.path == "/mobile_review" and "fill" in q and "pid" in q:
                for d in devices.values():
                    for f in d["fills"]:
                        if str(f["id"]) == q["fill"]:
                            f["recorded"] = True
                            f["target"] = next(({"pid": p["pid"], "nickname": p["nickname"]}
                                                for p in DATA["portfolios"] if str(p["pid"]) == q["pid"]), None)
            sid = re.search(r"sid=(\w+)", self.headers.get("Cookie", ""))
            sid = sid.group(1) if sid else secrets.token_hex(8)
            if sid not in sessions:
                sessions[sid] = secrets.token_hex(4)
                pins[sessions[sid]] = None
            page = ('<!DOCTYPE html><html lang="ko"><head><meta charset="utf-8"><title>퀀스</title></head>'
                    '<body><h1>퀀스 %s</h1><div id="aq-device-token" data-token="%s"></div></body></html>'
                    % (u.path, sessions[sid]))
            return self.reply(200, page, "text/html; charset=utf-8", [("Set-Cookie", "sid=%s; Path=/" % sid)])

    def do_POST(self):
        u = urlparse(self.path)
        b = self.body()
        with lock:
            if u.path == "/api/pair":
                pin = str(b.get("pin", ""))
                if pin not in pins or pins[pin] is not None:
                    return self.reply(409, {"error": "pin"})
                token = secrets.token_hex(16)
                pins[pin] = token
                devices[token] = {"fills": [], "beats": [], "seen": {}}
                return self.reply(200, {"token": token})
            dev = self.device()
            if dev is None:
                return self.reply(401, {"error": "device"})
            if u.path == "/api/ingest":
                idem = str(b.get("idem", ""))
                if not idem:
                    return self.reply(400, {"error": "idem"})
                if idem in dev["seen"]:
                    return self.reply(200, {"items": [], "duplicate": True})
                fill = route(dict(parse_fill(str(b.get("text", ""))), id=sum(len(d["fills"]) for d in devices.values()) + 1))
                dev["seen"][idem] = fill
                dev["fills"].append(fill)
                return self.reply(200, {"items": [fill]})
            if u.path == "/api/heartbeat":
                dev["beats"].append(b)
                return self.reply(200, {"ok": True})
            return self.reply(404, {"error": "not found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
