#!/usr/bin/env bash
# Android part of the build (called by the pom in process-sources): unpacks the AARs onto the
# class path, makes R with Debian's aapt from src/main/res and the AARs' res, and tells
# Robolectric where the manifest, resources and assets are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -x /usr/bin/aapt ] && [ -f $FRAMEWORK ] || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

unpack() { # $1 aar dir, $2 unpack root, $3 classes dir
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$2/$(basename "$aar" .aar)"
    if [ ! -f "$d/.done" ] || [ ! -f "$3/.aars-$(basename "$d")" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -x 'META-INF/*' -d "$3" || [ $? = 11 ]; }; done
      touch "$d/.done" "$3/.aars-$(basename "$d")"
    fi
  done
}
unpack $T/aars $T/aar $T/classes
mkdir -p $T/aars-test
for aar in $T/aars-test/*.aar; do [ -e "$T/aars/$(basename "$aar")" ] && rm -f "$aar"; done
unpack $T/aars-test $T/aar-test $T/test-classes

# R: one aapt call for the app (R in com.cynovik.guide, also for the bare R of the friend
# package and the SDK's R) and for every library package.
args=() pkgs=com.cynovik.guide.friend:com.cynovik.sdk.core
for d in $T/aar/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs="$pkgs:$p"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  "${assets[@]}" -I $FRAMEWORK -J $T/generated-sources/r --custom-package com.cynovik.guide \
  --extra-packages "$pkgs" -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
{
  echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$PWD/$T/resources.ap_"
  echo "android_custom_package=com.cynovik.guide"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$PWD/src/main/assets"; fi
} > $T/test-classes/com/android/tools/test_config.properties
