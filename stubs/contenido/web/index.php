<?php
// Sustituto de la aplicación web de la clínica: muestra la configuración que escribe la
// app (.env.php), los proveedores de la base SQLite y el estado del motor.
require __DIR__ . '/.env.php';
$t = fn($s) => htmlspecialchars((string) $s, ENT_NOQUOTES);
$pdo = new PDO('sqlite:' . SQLITE_PATH, null, null, [PDO::ATTR_ERRMODE => PDO::ERRMODE_EXCEPTION]);
$proveedores = $pdo->query('SELECT nombre FROM proveedores ORDER BY id')->fetchAll(PDO::FETCH_COLUMN);
$motor = @file_get_contents('http://' . PLAYWRIGHT_HOST . ':' . PLAYWRIGHT_PORT . '/health');
?><!doctype html>
<html lang="es"><meta charset="utf-8"><title><?= $t(APP_NAME) ?></title>
<h1><?= $t(APP_NAME) ?> <?= $t(OASIS_APP_VERSION) ?></h1>
<p>Aparato: <?= $t(DP_NOMBRE_APARATO) ?></p>
<h2>Proveedores</h2>
<ul>
<?php foreach ($proveedores as $p): ?>  <li><?= $t($p) ?></li>
<?php endforeach ?></ul>
<p>Motor: <?= $motor === false ? 'sin respuesta' : $t($motor) ?></p>
</html>
