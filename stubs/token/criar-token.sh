#!/bin/sh
# Stand-in for the user's PKCS#11 token (smart card / USB token) and PKCS#12 certificate file:
# a SoftHSM2 token (PIN 1234) with an RSA test key and certificate, and teste.p12 (password 1234).
# Usage: stubs/token/criar-token.sh <folder>   then export SOFTHSM2_CONF=<folder>/softhsm2.conf
# The token's PKCS#11 driver (the SoftHSM2 library) is written to <folder>/driver.
set -e
[ -n "$1" ] || { echo "uso: $0 <pasta>" >&2; exit 1; }
mkdir -p "$1"
DIR=$(cd "$1" && pwd)
LIB=$(ls /usr/lib/softhsm/libsofthsm2.so /usr/lib/*/softhsm/libsofthsm2.so 2>/dev/null | head -n 1)
[ -n "$LIB" ] || { echo "libsofthsm2.so não encontrada (apt-get install softhsm2)" >&2; exit 1; }
rm -rf "$DIR/tokens" && mkdir "$DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
cd "$DIR"
# Test CA and the user's certificate issued by it
openssl req -x509 -newkey rsa:2048 -nodes -keyout ac.key -out ac.pem -days 3650 -subj "/C=BR/O=Teste/CN=AC Teste" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -keyout usuario.key -out usuario.csr -subj "/C=BR/O=Teste/CN=Usuario Teste" 2>/dev/null
openssl x509 -req -in usuario.csr -CA ac.pem -CAkey ac.key -CAcreateserial -days 3650 -out usuario.pem 2>/dev/null
openssl x509 -in usuario.pem -outform DER -out usuario.der
openssl x509 -in ac.pem -outform DER -out ac.der
softhsm2-util --init-token --free --label "Token Teste" --pin 1234 --so-pin 123456 >/dev/null
softhsm2-util --import usuario.key --token "Token Teste" --label usuario --id 01 --pin 1234 >/dev/null
pkcs11-tool --module "$LIB" --token-label "Token Teste" --login --pin 1234 --write-object usuario.der --type cert --id 01 --label usuario >/dev/null
pkcs11-tool --module "$LIB" --token-label "Token Teste" --login --pin 1234 --write-object ac.der --type cert --id 02 --label ac >/dev/null
openssl pkcs12 -export -inkey usuario.key -in usuario.pem -certfile ac.pem -name usuario -passout pass:1234 -out teste.p12
echo "$LIB" > driver
echo "Token 'Token Teste' (PIN 1234) em $DIR; driver $LIB; PKCS#12 $DIR/teste.p12 (senha 1234)"
echo "export SOFTHSM2_CONF=$DIR/softhsm2.conf"
