<?php
// Sustituto del enrutador de la web para "php -S": sirve tal cual los archivos que hay
// bajo web/ (salvo los .php); todo lo demás lo atiende web/index.php.
$raiz = realpath($_SERVER['DOCUMENT_ROOT']);
$archivo = realpath($raiz . parse_url($_SERVER['REQUEST_URI'], PHP_URL_PATH));
if ($archivo && is_file($archivo) && str_starts_with($archivo, $raiz . '/') && !str_ends_with($archivo, '.php')) {
    return false;
}
require $raiz . '/index.php';
