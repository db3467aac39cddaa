#!/usr/bin/env bash
# Builds the native stand-ins in stubs/ into the folder given as $1 (the build's target/stubs).
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../target/stubs}
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
jni="-I$jdk/include -I$jdk/include/linux"
gcc -shared -fPIC -O2 $jni -o "$out/libMSRUsbServiceJNI.so" "$here/MSRUsbServiceJNI.c"
gcc -shared -fPIC -O2 $jni -o "$out/libcdctrl.so" "$here/cdctrl.c"
gcc -shared -fPIC -O2 -o "$out/libmodemlines.so" "$here/modemlines.c" -ldl
