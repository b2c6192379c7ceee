package app.obroria.crypto
