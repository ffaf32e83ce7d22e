// Runs before the first API call; each set... method changes the request.
def setToken() { 'token-from-script' }
