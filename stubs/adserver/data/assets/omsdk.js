// Stand-in OM service script: defines nothing, only marks that it was loaded.
window.standInOmLoaded = true;
