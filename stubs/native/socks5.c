/*
 * Stand-in part of libgojni.so: the SOCKS5 server that the joiner stand-in listens with.
 * See socks5.h.
 */
#include "socks5.h"

#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

int socks5_listen(int port) {
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in a = {0};
    a.sin_family = AF_INET;
    a.sin_port = htons((uint16_t)port);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(fd, (struct sockaddr *)&a, sizeof a) < 0 || listen(fd, 16) < 0) {
        close(fd);
        return -1;
    }
    return fd;
}

static int read_full(int fd, unsigned char *buf, size_t n) {
    size_t got = 0;
    while (got < n) {
        ssize_t r = read(fd, buf + got, n - got);
        if (r <= 0) return -1;
        got += (size_t)r;
    }
    return 0;
}

static void reply(int fd, unsigned char code) {
    unsigned char r[10] = {5, code, 0, 1, 0, 0, 0, 0, 0, 0};
    (void)!write(fd, r, sizeof r);
}

/* Connects to the address of a CONNECT request; returns the socket or -1. */
static int connect_target(int atyp, const unsigned char *addr, size_t len, int port) {
    char host[256], service[8];
    if (atyp == 1) inet_ntop(AF_INET, addr, host, sizeof host);
    else if (atyp == 4) inet_ntop(AF_INET6, addr, host, sizeof host);
    else { memcpy(host, addr, len); host[len] = 0; }
    snprintf(service, sizeof service, "%d", port);
    struct addrinfo hints = {0}, *res, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    int fd = -1;
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        if (fd >= 0) close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static void relay(int a, int b) {
    struct pollfd p[2] = {{a, POLLIN, 0}, {b, POLLIN, 0}};
    unsigned char buf[16384];
    for (;;) {
        if (poll(p, 2, -1) < 0) return;
        for (int i = 0; i < 2; i++) {
            if (!(p[i].revents & (POLLIN | POLLHUP | POLLERR))) continue;
            ssize_t n = read(p[i].fd, buf, sizeof buf);
            if (n <= 0) return;
            if (write(p[1 - i].fd, buf, (size_t)n) != n) return;
        }
    }
}

static void *session(void *arg) {
    int c = (int)(intptr_t)arg, t = -1;
    unsigned char h[2], m[255], req[4], addr[256], pb[2];
    /* greeting: VER NMETHODS METHODS...; only "no authentication" (0) is offered back */
    if (read_full(c, h, 2) || h[0] != 5 || read_full(c, m, h[1])) goto done;
    if (!memchr(m, 0, h[1])) { (void)!write(c, "\x05\xff", 2); goto done; }
    if (write(c, "\x05\x00", 2) != 2) goto done;
    /* request: VER CMD RSV ATYP ADDR PORT */
    if (read_full(c, req, 4) || req[0] != 5) goto done;
    size_t len;
    if (req[3] == 1) len = 4;
    else if (req[3] == 4) len = 16;
    else if (req[3] == 3) { unsigned char l; if (read_full(c, &l, 1)) goto done; len = l; }
    else { reply(c, 8); goto done; }
    if (read_full(c, addr, len) || read_full(c, pb, 2)) goto done;
    if (req[1] != 1) { reply(c, 7); goto done; }
    t = connect_target(req[3], addr, len, pb[0] << 8 | pb[1]);
    if (t < 0) { reply(c, 5); goto done; }
    reply(c, 0);
    relay(c, t);
done:
    if (t >= 0) close(t);
    close(c);
    return NULL;
}

void *socks5_accept_loop(void *arg) {
    int lfd = (int)(intptr_t)arg;
    for (;;) {
        int c = accept(lfd, NULL, NULL);
        if (c < 0) break;
        pthread_t th;
        if (pthread_create(&th, NULL, session, (void *)(intptr_t)c) == 0) pthread_detach(th);
        else close(c);
    }
    return NULL;
}
