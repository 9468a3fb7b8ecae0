CREATE TABLE nc_players (
    uuid UUID PRIMARY KEY,
    name TEXT NOT NULL,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL,
    locale TEXT
);

CREATE TABLE nc_servers (
    id TEXT PRIMARY KEY,
    kind TEXT NOT NULL,
    players INT NOT NULL,
    max_players INT NOT NULL,
    state TEXT NOT NULL,
    updated_at TIMESTAMPTZ NOT NULL
);

CREATE TABLE nc_queue (
    uuid UUID PRIMARY KEY,
    game_type TEXT NOT NULL,
    server_id TEXT,
    created_at TIMESTAMPTZ NOT NULL
);

CREATE TABLE nc_game_status (
    server_id TEXT NOT NULL,
    game_type TEXT NOT NULL,
    display_name TEXT NOT NULL,
    icon TEXT,
    players INT NOT NULL,
    arenas INT NOT NULL,
    updated_at TIMESTAMPTZ NOT NULL,
    PRIMARY KEY (server_id, game_type)
);
