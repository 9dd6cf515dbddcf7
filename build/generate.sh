#!/usr/bin/env bash
# generate-sources step of the Maven build: puts the unpacked AARs' classes on the class path, runs
# Debian's aapt (R.java and the resource apk that Robolectric loads), the thrift compiler, and gcc for
# the JNI stand-ins under stubs/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/generated-sources/thrift $T/native $T/test-classes/com/android/tools

# AARs: classes.jar (and libs/*.jar) into target/classes; res/ and package to aapt
RES_ARGS=(-S src/main/res)
for a in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$a" .aar)
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
done
PKGS=com.welrorel.ui
for d in $T/aars/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then RES_ARGS+=(-S "${d}res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
done

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$PKGS" -I $FRAMEWORK \
  -J $T/generated-sources/r -F $T/app-res.apk
rm -f $T/generated-sources/r/com/welrorel/host/Manifest.java   # the first commit holds its own
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(readlink -f $T)/app-res.apk
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.welrorel.host
PROPS

# Thrift: every IDL but the one that declares the first commit's own generated classes
for f in src/main/thrift/*.thrift; do
  [ -f "$f" ] || continue
  grep -q '^# not generated' "$f" && continue
  thrift --gen java:generated_annotations=suppress -out $T/generated-sources/thrift "$f"
done

# JNI stand-ins: stubs/native/<lib>/*.c -> target/native/lib<lib>.so
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for d in stubs/native/*/; do
  [ -d "$d" ] || continue
  lib=$(basename "$d")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/lib$lib.so "$d"*.c -lpthread
done
