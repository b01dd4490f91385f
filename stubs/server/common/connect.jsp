Stand-in for the game server: this reply comes from stubs/server.
No news today.
