"""Stand-in for the pallet server: a small working replacement, on this machine, of the server that
the app talks JSON to over HTTP. It keeps pallets and lots in memory, seeded from pallets.json beside
it, and does the work behind each request that the app makes under {server} (.../prodpallets/).

Start: python3 stubs/pallet_server.py PORT, then point the app's "server" setting at
http://127.0.0.1:PORT/prodpallets/
"""
import json
import os
import re
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, HTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "pallets.json")) as f:
    seed = json.load(f)
lots = set(seed["lots"])
pallets = {pallet["palletname"]: pallet for pallet in seed["pallets"]}


def find(palletid):
    return next((p for p in pallets.values() if str(p["palletid"]) == str(palletid)), None)


def shown(pallet):
    """The pallet as the app reads it: its quantity is the sum of its lots' quantities."""
    return {"data": dict(pallet, quantity=sum(p["quantity"] for p in pallet["processings"]))}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_request(self):
        if not self.path.startswith("/prodpallets/"):
            return self.reply(404, {"error": "NotFound"})
        route = self.path[len("/prodpallets/"):]
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return self.reply(*self.answer(self.command, route, json.loads(self.rfile.read(length) or "{}")))
        except (KeyError, ValueError, TypeError):
            return self.reply(400, {"error": "BadRequest"})

    def answer(self, method, route, body):
        name = re.fullmatch(r"pallet/([^/]+)/pallet\.json", route)
        if method == "GET" and name:
            pallet = pallets.get(name.group(1))
            return (200, shown(pallet)) if pallet else (404, {"error": "PalletNotFound"})
        if method == "POST" and route == "pallet.json":
            if body["palletname"] in pallets:
                return 200, {"error": "PalletNameAlreadyExists"}
            date = datetime.strptime(body["date"], "%Y/%m/%d") if body.get("date") else datetime.now()
            pallet = {"palletid": max([p["palletid"] for p in pallets.values()] + [0]) + 1,
                      "palletname": body["palletname"], "type": int(body["type"]),
                      "tolerance": int(body["tolerance"]), "datetime": date.strftime("%Y-%m-%dT%H:%M:%S"),
                      "full": False, "closed": False, "processings": []}
            pallets[pallet["palletname"]] = pallet
            return 201, shown(pallet)
        pallet = find(body.get("palletid"))
        if method == "PUT" and route == "full/pallet.json" and pallet:
            pallet["full"] = True
            return 200, shown(pallet)
        lot = body.get("processingv2id")
        if method == "POST" and route == "processingv2.json" and pallet and lot in lots:
            quantity = int(body["quantity"])
            pallet["processings"].append({"processingv2id": lot, "quantity": quantity})
            return 200, {"data": {"processingv2id": lot, "quantity": quantity}}
        if method == "DELETE" and route == "processingv2.json" and pallet:
            kept = [p for p in pallet["processings"] if p["processingv2id"] != lot]
            if len(kept) < len(pallet["processings"]):
                pallet["processings"] = kept
                return 200, {"data": {"processingv2id": lot}}
        return 404, {"error": "NotFound"}

    do_GET = do_POST = do_PUT = do_DELETE = handle_request


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
