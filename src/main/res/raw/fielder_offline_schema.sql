CREATE TABLE offline_scope (
  singleton INTEGER PRIMARY KEY CHECK (singleton = 1),
  usuario_id TEXT NOT NULL,
  empresa_id TEXT NOT NULL,
  created_at TEXT NOT NULL
);
CREATE TABLE foundation_entries (
  entry_key TEXT PRIMARY KEY NOT NULL,
  value_json TEXT NOT NULL,
  updated_at TEXT NOT NULL
);
