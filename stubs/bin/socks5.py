# Stand-in part shared by the executable stand-ins in this folder (libwturn.so, libxray.so,
# libhysteria.so): a SOCKS5 server (no auth, CONNECT only) that connects to the asked address
# directly and relays both ways, since the real relays and servers can't be had here.
import select
import socket
import socketserver
import struct


def _read(sock, n):
    data = b""
    while len(data) < n:
        chunk = sock.recv(n - len(data))
        if not chunk:
            raise ConnectionError("closed")
        data += chunk
    return data


class _Session(socketserver.BaseRequestHandler):
    def handle(self):
        c = self.request
        ver, n = _read(c, 2)
        if ver != 5 or 0 not in _read(c, n):
            c.sendall(b"\x05\xff")
            return
        c.sendall(b"\x05\x00")
        _, cmd, _, atyp = _read(c, 4)
        if atyp == 1:
            host = socket.inet_ntop(socket.AF_INET, _read(c, 4))
        elif atyp == 4:
            host = socket.inet_ntop(socket.AF_INET6, _read(c, 16))
        elif atyp == 3:
            host = _read(c, _read(c, 1)[0]).decode()
        else:
            c.sendall(b"\x05\x08\x00\x01" + bytes(6))
            return
        port = struct.unpack(">H", _read(c, 2))[0]
        if cmd != 1:
            c.sendall(b"\x05\x07\x00\x01" + bytes(6))
            return
        try:
            t = socket.create_connection((host, port), timeout=10)
        except OSError:
            c.sendall(b"\x05\x05\x00\x01" + bytes(6))
            return
        c.sendall(b"\x05\x00\x00\x01" + bytes(6))
        with t:
            t.settimeout(None)
            while True:
                ready, _, _ = select.select([c, t], [], [])
                for s in ready:
                    data = s.recv(16384)
                    if not data:
                        return
                    (t if s is c else c).sendall(data)


class _Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def listen(address):
    """Binds host:port; raises OSError when the address is taken or malformed."""
    host, _, port = address.rpartition(":")
    return _Server((host, int(port)), _Session)
