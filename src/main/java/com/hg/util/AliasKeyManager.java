/*
 * Wraps a TLS key manager so that the same key store entry is always presented. Each choose-alias
 * method, socket or engine based, returns the alias given at construction. Certificate chains,
 * private keys and alias lists still come from the wrapped manager.
 */
package com.hg.util;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Wraps a key manager so that the key store entry named alias is always the one presented, on
 * the server and on the client side.
 */
public class AliasKeyManager extends X509ExtendedKeyManager {
  private X509KeyManager keyManager;
  private String alias;

  public AliasKeyManager(X509KeyManager keyManager, String alias) {
    this.keyManager = keyManager;
    this.alias = alias;
  }

  /**
   * Key types and issuers asked for by the peer are ignored; the fixed alias is returned whatever
   * they are.
   */
  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
    return alias;
  }

  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    return alias;
  }

  public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
    return alias;
  }

  public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
    return alias;
  }

  /**
   * This parameter hides the field, so the lookup uses the alias the TLS code passes in.
   */
  public X509Certificate[] getCertificateChain(String alias) {
    return keyManager.getCertificateChain(alias);
  }

  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return keyManager.getClientAliases(keyType, issuers);
  }

  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return keyManager.getServerAliases(keyType, issuers);
  }

  public PrivateKey getPrivateKey(String alias) {
    return keyManager.getPrivateKey(alias);
  }
}
