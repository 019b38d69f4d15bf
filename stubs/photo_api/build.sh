#!/bin/sh
# Builds the stand-in native libraries for PhotoApiWrapper:
#   <outdir>/libphoto_api.so    (from photo_api.c, uses Debian's libstb-dev headers)
#   <outdir>/libc++_shared.so   (empty, from cxx_shared.c)
# Usage: stubs/photo_api/build.sh <outdir>     (CC and JAVA_HOME may be set; JAVA_HOME defaults to
# the JDK that owns `javac` on PATH). Plain C, works on x86_64 and aarch64 alike.
set -eu
[ $# -eq 1 ] || { echo "usage: $0 <outdir>" >&2; exit 2; }
out=$1
here=$(cd "$(dirname "$0")" && pwd)
if [ -z "${JAVA_HOME:-}" ]; then
  javac=$(command -v javac) || { echo "build.sh: JAVA_HOME unset and no javac on PATH" >&2; exit 1; }
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$javac")")")
fi
[ -f "$JAVA_HOME/include/jni.h" ] || { echo "build.sh: no jni.h under $JAVA_HOME/include" >&2; exit 1; }
[ -f /usr/include/stb/stb_image.h ] || { echo "build.sh: stb headers missing (apt-get install libstb-dev)" >&2; exit 1; }
CC=${CC:-gcc}
mkdir -p "$out"
$CC -shared -fPIC -O2 -o "$out/libc++_shared.so" "$here/cxx_shared.c"
$CC -shared -fPIC -O2 -pthread -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$out/libphoto_api.so" "$here/photo_api.c" -lm
echo "built $out/libphoto_api.so and $out/libc++_shared.so"
