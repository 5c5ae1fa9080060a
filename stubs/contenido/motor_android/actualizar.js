// Sustituto del actualizador del motor: copia la carpeta de un contenido a
// $HOME/actualizaciones/<su VERSION.txt>/ y escribe al final su respuesta JSON.
// Uso: node actualizar.js CARPETA
const fs = require('fs');
const path = require('path');

try {
  const origen = process.argv[2];
  if (!origen) throw new Error('Falta la carpeta del contenido.');
  const version = fs.readFileSync(path.join(origen, 'VERSION.txt'), 'utf8').trim();
  if (!version || version !== path.basename(version)) throw new Error(`Versión no válida: "${version}"`);
  const destino = path.join(process.env.HOME, 'actualizaciones', version);
  fs.rmSync(destino, { recursive: true, force: true });
  fs.cpSync(origen, destino, { recursive: true });
  console.log(JSON.stringify({ ok: true, version }));
} catch (e) {
  console.log(JSON.stringify({ error: e.message }));
  process.exitCode = 1;
}
