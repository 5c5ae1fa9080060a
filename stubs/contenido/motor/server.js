// Sustituto del motor de proveedores: escucha en HOST:PORT; /health dice cuántos trabajos
// hay en curso; cualquier otra ruta es un trabajo que dura ?ms= milisegundos (hasta 60 s).
const http = require('http');

let enCurso = 0;
http.createServer((req, res) => {
  const url = new URL(req.url, 'http://motor');
  res.setHeader('Content-Type', 'application/json');
  if (url.pathname === '/health') return res.end(JSON.stringify({ en_curso: enCurso }));
  const ms = Math.min(Math.max(Number(url.searchParams.get('ms')) || 0, 0), 60000);
  enCurso++;
  setTimeout(() => {
    enCurso--;
    res.end(JSON.stringify({ hecho: url.pathname, ms }));
  }, ms);
}).listen(Number(process.env.PORT), process.env.HOST, () => {
  console.log(`Motor escuchando en ${process.env.HOST}:${process.env.PORT}`);
});
