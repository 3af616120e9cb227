/*
 * Stand-in part shared by libgojni.so (stubs/native/gojni.c): a small SOCKS5 server (no auth,
 * CONNECT only) on 127.0.0.1 that connects to the asked address directly and relays both ways.
 */
#ifndef WGATE_STUB_SOCKS5_H
#define WGATE_STUB_SOCKS5_H

/* Listens on 127.0.0.1:port; returns the listening socket, or -1 with errno set. */
int socks5_listen(int port);
/* Serves every connection accepted on the listening socket, each in its own thread, until the
 * socket is shut down. Runs in a thread of its own. */
void *socks5_accept_loop(void *listen_fd);

#endif
