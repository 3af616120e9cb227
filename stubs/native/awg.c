/*
 * Stand-in for the AmneziaWG engine (libawg.so): takes the UAPI settings that awgTurnOn is
 * handed, checks the keys and the endpoint, and keeps the tun descriptor under a handle until
 * awgTurnOff. No WireGuard packets are sent: the engine itself can't be had here.
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_TUNNELS 16

static int tunnels[MAX_TUNNELS] = {[0 ... MAX_TUNNELS - 1] = -1};

static int is_hex_key(const char *v, size_t n) {
    if (n != 64) return 0;
    for (size_t i = 0; i < n; i++) if (!isxdigit((unsigned char)v[i])) return 0;
    return 1;
}

/* host:port or [v6]:port, port 1..65535 */
static int is_endpoint(const char *v, size_t n) {
    const char *colon = NULL;
    for (size_t i = 0; i < n; i++) if (v[i] == ':') colon = v + i;
    if (!colon || colon == v) return 0;
    int port = 0;
    for (const char *p = colon + 1; p < v + n; p++) {
        if (!isdigit((unsigned char)*p)) return 0;
        port = port * 10 + (*p - '0');
        if (port > 65535) return 0;
    }
    return port > 0;
}

int awgTurnOn(const char *name, int tun_fd, const char *settings) {
    int priv = 0, pub = 0, endpoint = 0;
    for (const char *line = settings; *line;) {
        const char *end = strchr(line, '\n');
        size_t len = end ? (size_t)(end - line) : strlen(line);
        const char *eq = memchr(line, '=', len);
        if (eq) {
            size_t klen = (size_t)(eq - line), vlen = len - klen - 1;
            if (klen == 11 && !strncmp(line, "private_key", 11)) priv = is_hex_key(eq + 1, vlen);
            else if (klen == 10 && !strncmp(line, "public_key", 10)) pub = is_hex_key(eq + 1, vlen);
            else if (klen == 8 && !strncmp(line, "endpoint", 8)) endpoint = is_endpoint(eq + 1, vlen);
        }
        line += len + (end ? 1 : 0);
    }
    if (!priv || !pub || !endpoint) {
        fprintf(stderr, "libawg %s: %s\n", name, !priv ? "bad private_key" : !pub ? "bad public_key" : "bad endpoint");
        return -1;
    }
    for (int h = 0; h < MAX_TUNNELS; h++) {
        if (tunnels[h] < 0) { tunnels[h] = tun_fd; return h; }
    }
    return -1;
}

void awgTurnOff(int handle) {
    if (handle < 0 || handle >= MAX_TUNNELS || tunnels[handle] < 0) return;
    close(tunnels[handle]);
    tunnels[handle] = -1;
}

const char *awgVersion(void) { return "awg-stand-in 1.0"; }
