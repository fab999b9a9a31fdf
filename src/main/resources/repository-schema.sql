CREATE TABLE IF NOT EXISTS repuris (
  docuid VARCHAR(255) NOT NULL,
  docmime VARCHAR(255),
  repuid VARCHAR(255) NOT NULL,
  storefrm VARCHAR(64),
  storekey VARCHAR(1024),
  docpath VARCHAR(1024),
  docs INT,
  docda VARCHAR(32),
  docdd VARCHAR(128),
  lastm VARCHAR(64),
  dcomp VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS ddata (
  did VARCHAR(64) PRIMARY KEY,
  ddata BLOB
);
