#!/usr/bin/env bash
# Stand-in for the customer display (LineDisplay). The display is not here: socat
# makes a linked pty pair, the display's serial port at PORT (jpos.xml's
# portName, /tmp/winpos-display) and its screen at PORT-screen, and what reaches
# the screen is shown as readable bytes (od -c) on standard output.
# COMMAND, if given, runs with libmodemlines.so preloaded (the pty's modem
# lines) and the display stops when it ends; without one it runs until stopped.
# Usage: bash stubs/display.sh [COMMAND...]
set -u
here=$(cd "$(dirname "$0")" && pwd)
port=/tmp/winpos-display
socat pty,raw,echo=0,link="$port" pty,raw,echo=0,link="$port-screen" &
socat=$!
for _ in $(seq 50); do [ -e "$port-screen" ] && break; sleep 0.1; done
od -c "$port-screen" 2>/dev/null &
[ $# -gt 0 ] || { wait; exit; }
LD_PRELOAD="$here/../target/stubs/libmodemlines.so" "$@"
rc=$?
sleep 0.5
kill "$socat"
wait
exit $rc
