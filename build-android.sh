#!/usr/bin/env bash
# Called by Maven at generate-sources: unpacks the support library AARs onto the classpath, makes R
# with Debian's aapt, writes Robolectric's test config and the TLS key of the replacement server.
set -euo pipefail
base=$1
target=$2
aar=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for f in "$aar"/*.aar; do
    d=${f%.aar}
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
        rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$f" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
        done
        rm -rf "$target/classes/META-INF"
    fi
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

for f in "$target"/test-aar/*.aar; do
    [ -f "$f" ] || continue
    unzip -q -o -d "$target/test-aar/tmp" "$f" classes.jar && unzip -q -o "$target/test-aar/tmp/classes.jar" -d "$target/test-classes"
done
rm -rf "$target/test-classes/META-INF"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.belnevia.dowmload
PROPS

# A key for the https hosts of the replacement server, made here and never committed.
if [ ! -f "$target/stub-trust.jks" ]; then
    hosts=$(grep -v '^#' "$base/stubs/hosts" | awk 'NF>1 {print "dns:" $2}' | paste -sd, -)
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
        -ext "SAN=$hosts" -keystore "$target/stub-tls.jks" -storepass changeit -keypass changeit -storetype JKS
    keytool -exportcert -alias stub -keystore "$target/stub-tls.jks" -storepass changeit -file "$target/stub.cer"
    keytool -importcert -noprompt -alias stub -file "$target/stub.cer" -keystore "$target/stub-trust.jks" \
        -storepass changeit -storetype JKS
fi
