#!/usr/bin/env bash
# Build step run by Maven (initialize): unpacks each AAR that copy-dependencies put in
# target/aar, puts its classes into target/classes, and runs aapt over the app's and
# the AARs' resources to make R classes and target/resources.ap_ for Robolectric; makes the
# key store of the store server stand-in (stubs/store), which the tests also trust.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
[ -f $t/store.p12 ] || keytool -genkeypair -alias store -keyalg RSA -validity 3650 \
    -dname CN=online.ebookstore.example -ext SAN=dns:online.ebookstore.example \
    -keystore $t/store.p12 -storetype PKCS12 -storepass changeit
