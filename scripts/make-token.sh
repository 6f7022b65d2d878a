#!/bin/sh
# Makes a SoftHSM2 token (PIN 123456) in the folder $1 (default target/token), holding four keys and
# certificates that the certificate list's filters tell apart, and the same four in windows-my.p12
# (password 123456), the file that the Windows store's stand-in (stubs/mscapi) serves:
#   signer     CN=Test Signer, signs, class 2 by its policy
#   expired    CN=Old Signer, not valid today
#   encipher   CN=Encipher Only, its key usage does not allow signing
#   unclassed  CN=Unclassed Signer, a policy that names no class
# Before the program uses the token: export SOFTHSM2_CONF=<folder>/softhsm2.conf
set -e
dir=$(realpath -m "${1:-target/token}")
rm -rf "$dir"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label websigner --pin 123456 --so-pin 12345678 > /dev/null

p12="$dir/windows-my.p12"
gen() {
    keytool -genkeypair -keystore "$p12" -storetype PKCS12 -storepass 123456 -keyalg RSA -keysize 2048 \
        -sigalg SHA256withRSA -alias "$@"
}
gen signer -dname "CN=Test Signer, O=Websigner, C=IN, EMAILADDRESS=signer@example.com" -validity 7300 \
    -ext KeyUsage=digitalSignature,nonRepudiation -ext 2.5.29.32=300a30080606608264640202
gen expired -dname "CN=Old Signer, C=IN" -startdate -1000d -validity 10 -ext KeyUsage=digitalSignature
gen encipher -dname "CN=Encipher Only, C=IN" -validity 7300 -ext KeyUsage=keyEncipherment
gen unclassed -dname "CN=Unclassed Signer, C=IN" -validity 7300 -ext KeyUsage=digitalSignature \
    -ext 2.5.29.32=3008300606042a030405

printf 'name = MakeToken\nlibrary = %s\n' "${PKCS11_LIBRARY:-/usr/lib/softhsm/libsofthsm2.so}" > "$dir/pkcs11.cfg"
keytool -importkeystore -noprompt -srckeystore "$p12" -srcstoretype PKCS12 -srcstorepass 123456 \
    -destkeystore NONE -deststoretype PKCS11 -deststorepass 123456 -addprovider SunPKCS11 -providerarg "$dir/pkcs11.cfg"
echo "token made: export SOFTHSM2_CONF=$dir/softhsm2.conf"
