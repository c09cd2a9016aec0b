// Parse Server for the app, on the local PostgreSQL that start.sh runs; settings.json holds port and keys.
const path = require('path');
const s = require('./settings.json');
// Uploaded files and Parse's own logs are kept beside the database, in the data folder
process.chdir(s.dataDir);
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const PrintPushAdapter = require('../stubs/push-adapter');

const serverURL = `http://127.0.0.1:${s.port}${s.mountPath}`;

ParseServer.startApp({
  appId: s.appId,
  clientKey: s.clientKey,
  masterKey: s.masterKey,
  serverURL,
  port: s.port,
  host: '127.0.0.1',
  mountPath: s.mountPath,
  databaseURI: `postgres://postgres@127.0.0.1:${s.pgPort}/${s.database}`,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: s.database }),
  push: { adapter: new PrintPushAdapter() },
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
}).then(() => console.log(`parse-server running on ${serverURL}`));
