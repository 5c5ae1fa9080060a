<?php
// Sustituto de la herramienta de la web que prepara los datos: crea o renueva la tabla
// proveedores de la base SQLite con el JSON. Uso: preparar_datos.php WEB BD PROVEEDORES_JSON
[, $web, $bd, $json] = $argv;
$lista = json_decode(file_get_contents($json), true, 512, JSON_THROW_ON_ERROR);
$pdo = new PDO('sqlite:' . $bd, null, null, [PDO::ATTR_ERRMODE => PDO::ERRMODE_EXCEPTION]);
$pdo->exec('CREATE TABLE IF NOT EXISTS proveedores (id INTEGER PRIMARY KEY, nombre TEXT NOT NULL, web TEXT)');
$pdo->beginTransaction();
$pdo->exec('DELETE FROM proveedores');
$alta = $pdo->prepare('INSERT INTO proveedores (id, nombre, web) VALUES (?, ?, ?)');
foreach ($lista as $p) {
    $alta->execute([$p['id'], $p['nombre'], $p['web'] ?? null]);
}
$pdo->commit();
echo count($lista) . " proveedores preparados.\n";
