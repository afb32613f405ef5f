#!/usr/bin/env bash
# Uses the AARs without the Android Gradle plugin: unzips their classes beside the app's (test-only
# ones beside the tests'), then packages the app's res/ with every AAR's res/ in one aapt call, which
# gives each library its R class and writes the resources.ap_ that Robolectric reads. The app's own
# R stays the first commit's R.java; the ids that aapt gives must equal its numbers.
set -euo pipefail
target=$1
gen=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar

rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes"
runtime=$(tr ':' '\n' <"$target/aar-runtime.txt")
res_args=()
packages=()
for aar in $(tr ':' '\n' <"$target/aar-test.txt"); do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    out=$target/test-classes
    if grep -qxF "$aar" <<<"$runtime"; then out=$target/classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 knows only the long form of an id item
        find "$dir/res" -name '*.xml' -path '*/values*' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" \
    -F "$target/resources.ap_"

# Each resource that R.java names must have its number there (res/values/public.xml pins them)
app_r=$gen/id/dravinor/app/R.java
awk '
    function hex(h,   n, i) { n = 0; for (i = 3; i <= length(h); i++) n = n * 16 + index("0123456789abcdef", substr(h, i, 1)) - 1; return n }
    FNR == NR { if (match($0, /class [a-z_]+/)) type = substr($0, RSTART + 6, RLENGTH - 6)
                if (match($0, /int [A-Za-z0-9_]+ = [0-9]+/)) { split(substr($0, RSTART + 4, RLENGTH - 4), p, " = "); want[type "." p[1]] = p[2] }
                next }
    /public static final class / { type = $5 }
    /public static final int [A-Za-z0-9_]+=0x/ { split($5, p, "=|;"); got = hex(p[2])
                if (type "." p[1] in want && want[type "." p[1]] + 0 != got) { print "R." type "." p[1] ": aapt gives " got ", R.java holds " want[type "." p[1]]; bad = 1 } }
    END { exit bad }' "$base/src/main/java/id/dravinor/app/R.java" "$app_r"
rm -f "$app_r"
