#!/usr/bin/env python3
"""Stand-in for the company's API that Atem syncs with (the real server can't be had here).

It keeps its data in memory, loaded at start from seed.json beside it and changed by the POSTs,
and answers each call from that data, on 127.0.0.1 only. Files (photos, fichas, tarifa documents)
come from files/ beside it. Run: python3 stubs/api.py [PORT]   (default 18090)
"""
import hashlib
import json
import os
import sys
import threading
import time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from zoneinfo import ZoneInfo

HERE = os.path.dirname(os.path.abspath(__file__))
MADRID = ZoneInfo("Europe/Madrid")
DAY_MS = 86400 * 1000
TABLES = ("clientes", "direcciones", "informes", "pedidos", "detallesPedido", "articulos", "tarifas", "recibos")
DATE_KEYS = ("modificado", "eliminado", "gracia", "vencimiento")


def now_ms():
    return int(time.time() * 1000)


def seed_date(value, start):
    """'now', '-Nd' or '+Nd' in the seed become milliseconds since 1970."""
    if value is None:
        return None
    if value == "now":
        return start - 60 * 1000
    return start + int(value[:-1]) * DAY_MS


def load_seed():
    with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as f:
        seed = json.load(f)
    start = now_ms()
    for table in TABLES:
        for row in seed[table]:
            for key in DATE_KEYS:
                if key in row:
                    row[key] = seed_date(row[key], start)
    return seed


DATA = load_seed()
LOCK = threading.Lock()


def token_of(user):
    """A user's token is derived from its id and password, so it outlives a restart of the server."""
    return hashlib.sha256(("atem:%d:%s" % (user["id"], user["password"])).encode()).hexdigest()[:32]


def parse_fecha(fecha):
    """dd/MM/yyyy or dd/MM/yyyy HH:mm:ss, Madrid time, to milliseconds."""
    pattern = "%d/%m/%Y %H:%M:%S" if " " in fecha else "%d/%m/%Y"
    return int(datetime.strptime(fecha, pattern).replace(tzinfo=MADRID).timestamp() * 1000)


def to_json(row):
    out = dict(row)
    for key in DATE_KEYS:
        if out.get(key) is not None:
            out[key] = "/Date(%d)/" % out[key]
    return out


def next_id(table):
    return max([r["id"] for r in DATA[table]] + [0]) + 1


class Unauthorized(Exception):
    pass


class Handler(BaseHTTPRequestHandler):
    def parse_request(self):
        # The app puts the sync date in the URL unencoded ("dd/MM/yyyy HH:mm:ss"): rejoin the target.
        words = self.raw_requestline.decode("iso-8859-1").split()
        if len(words) > 3:
            line = " ".join([words[0], "%20".join(words[1:-1]), words[-1]]) + "\r\n"
            self.raw_requestline = line.encode("iso-8859-1")
        return super().parse_request()

    def log_message(self, fmt, *args):
        if os.environ.get("ATEM_STUB_LOG"):
            super().log_message(fmt, *args)

    def send(self, status, body, content_type="application/json; charset=utf-8", headers=None):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(data)

    def send_data(self, rows):
        self.send(200, json.dumps({"data": [to_json(r) for r in rows]}, ensure_ascii=False))

    def user(self, params):
        """The user whose id and token came with the call; GERENTE before the token asks for all agents."""
        token = params.get("token", "")
        all_agents = token.startswith("GERENTE")
        if all_agents:
            token = token[len("GERENTE"):]
        user = next((u for u in DATA["usuarios"] if str(u["id"]) == params.get("id")), None)
        if user is None or token != token_of(user):
            raise Unauthorized()
        return user, all_agents and user["rol"] == 2

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def handle_call(self, method):
        url = urlsplit(self.path)
        params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if method == "POST":
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length).decode("utf-8")
            params.update({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})
        route = getattr(self, method.lower() + "_" + url.path.strip("/"), None)
        try:
            if route is None:
                self.send(404, json.dumps({"error": "no such call"}))
                return
            with LOCK:
                route(params)
        except Unauthorized:
            self.send(401, json.dumps({"error": "Credenciales incorrectas"}))
        except Exception as e:  # a fault of the call's data answers as a server error
            self.send(500, json.dumps({"error": repr(e)}))

    # ---------------- GET ----------------
    def get_testConexion(self, params):
        self.send(200, json.dumps({"data": [], "conexion": "ok"}))

    def get_login(self, params):
        user = next((u for u in DATA["usuarios"] if u["usuario"] == params.get("usuario")), None)
        if user is None or user["password"] != params.get("hash"):
            raise Unauthorized()
        self.send_data([dict(user, token=token_of(user))])

    def synced(self, params, table, agent_of):
        user, all_agents = self.user(params)
        since = parse_fecha(params["fecha"]) if "fecha" in params else None
        rows = [r for r in DATA[table]
                if (all_agents or agent_of(r) == user["agente_id"])
                and (since is None or r.get("modificado") is None or r["modificado"] >= since)]
        self.send_data(rows)

    def client_agent(self, cliente_id):
        return next((c["agente_id"] for c in DATA["clientes"] if c["id"] == cliente_id), None)

    def order_agent(self, pedido_id):
        return next((p["agente_id"] for p in DATA["pedidos"] if p["id"] == pedido_id), None)

    def get_getClientes(self, params):
        self.synced(params, "clientes", lambda r: r["agente_id"])

    def get_getDirecciones(self, params):
        self.synced(params, "direcciones", lambda r: self.client_agent(r["cliente_id"]))

    def get_getInformes(self, params):
        self.synced(params, "informes", lambda r: r["agente_id"])

    def get_getPedidos(self, params):
        self.synced(params, "pedidos", lambda r: r["agente_id"])

    def get_getDetallesPedido(self, params):
        self.synced(params, "detallesPedido", lambda r: self.order_agent(r["pedido_id"]))

    def get_getArticulos(self, params):
        self.user(params)
        since = parse_fecha(params["fecha"])
        self.send_data([r for r in DATA["articulos"] if r["modificado"] >= since])

    def get_getTarifas(self, params):
        self.user(params)
        self.send_data(DATA["tarifas"])

    def get_getRecibos(self, params):
        params.pop("fecha", None)
        self.synced(params, "recibos", lambda r: self.client_agent(r["cliente_id"]))

    def send_file(self, folder, name, content_type):
        path = os.path.join(HERE, "files", folder, os.path.basename(name or ""))
        if not name or not os.path.isfile(path):
            self.send(404, json.dumps({"error": "not found"}), headers={"ImageError": "No existe el fichero " + str(name)})
            return
        with open(path, "rb") as f:
            self.send(200, f.read(), content_type)

    def get_getImagen(self, params):
        self.send_file("imagenes", params.get("imagen"), "image/png")

    def get_getFichero(self, params):
        folders = {"ficha": "fichas", "tarifa": "tarifas"}
        if params.get("tipo") not in folders:
            self.send(400, json.dumps({"error": "tipo"}), headers={"ImageError": "Tipo desconocido"})
            return
        self.send_file(folders[params["tipo"]], params.get("cref"), "application/pdf")

    # ---------------- POST ----------------
    def post_enviarCliente(self, params):
        user, _ = self.user(params)
        row = {"id": next_id("clientes"), "nombreComercial": params["nombreComercial"], "nombre": params["nombreComercial"],
               "nif": None, "agente_id": user["agente_id"], "tarifa": 0, "descuentoEspecial": 0, "formaPago": None,
               "telefono1": None, "telefono2": None, "contacto": None, "email": None, "notas": params.get("notas"),
               "potencial": True, "potencialContacto": params.get("potencialContacto"),
               "potencialDireccion": params.get("potencialDireccion"), "bloqueado": False,
               "modificado": now_ms(), "eliminado": None, "gracia": None}
        DATA["clientes"].append(row)
        self.send(200, str(row["id"]), "text/plain; charset=utf-8")

    def post_enviarPedido(self, params):
        user, _ = self.user(params)
        detalles = json.loads(params["detalles"])
        pedido = {"id": next_id("pedidos"), "cliente_id": int(params["cliente_id"]), "agente_id": user["agente_id"],
                  "direccion_id": int(params["direccion_id"]), "notas": params.get("notas", ""),
                  "numProductos": int(params["numProductos"]), "totalProductos": float(params["totalProductos"]),
                  "modificado": now_ms(), "eliminado": None}
        lines = []
        for d in detalles:
            lines.append({"id": next_id("detallesPedido") + len(lines), "pedido_id": pedido["id"],
                          "articulo_id": int(d["articulo_id"]), "articulo": d["articulo"], "referencia": d["referencia"],
                          "tarifa": float(d["tarifa"]), "cantidad": int(d["cantidad"]),
                          "precioUnitario": float(d["precioUnitario"]), "descuento": float(d["descuento"]),
                          "precioTotal": float(d["precioTotal"]), "modificado": pedido["modificado"], "eliminado": None})
        DATA["pedidos"].append(pedido)
        DATA["detallesPedido"].extend(lines)
        self.send(200, str(pedido["id"]), "text/plain; charset=utf-8")

    def post_enviarInforme(self, params):
        user, _ = self.user(params)
        informe = {"id": next_id("informes"), "cliente_id": int(params["cliente_id"]), "agente_id": user["agente_id"],
                   "direccion_id": int(params["direccion_id"]), "texto": params["texto"],
                   "modificado": now_ms(), "eliminado": None}
        DATA["informes"].append(informe)
        self.send(200, str(informe["id"]), "text/plain; charset=utf-8")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18090
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("API stand-in on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
