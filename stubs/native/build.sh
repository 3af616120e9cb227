#!/bin/bash
# Builds the native stand-ins into TARGET (run by the pom in generate-test-resources).
set -euo pipefail
T=$1; S=$(cd "$(dirname "$0")" && pwd)
J=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$T"
cc=(gcc -shared -fPIC -O2 -Wall -I"$J/include" -I"$J/include/linux" -pthread)
"${cc[@]}" -o "$T/libgojni.so" "$S/gojni.c" "$S/socks5.c"
"${cc[@]}" -o "$T/libawg.so" "$S/awg.c"
"${cc[@]}" -o "$T/libawgbridge.so" "$S/awgbridge.c" -L"$T" -lawg -Wl,-rpath,'$ORIGIN'
