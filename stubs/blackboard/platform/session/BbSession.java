/*
 * Stand-in for Blackboard Learn's BbSession. Learn's sign-in is not rebuilt: the signed-in
 * user comes from the system properties bb.user (empty: not signed in) and bb.userId.
 */
package blackboard.platform.session;

import blackboard.persist.Id;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpSession;

public class BbSession {

  private final HttpSession httpSession;

  public BbSession(HttpSession httpSession) {
    this.httpSession = httpSession;
  }

  public boolean isAuthenticated() {
    return !getUserName().isEmpty();
  }

  public String getUserName() {
    return System.getProperty("bb.user", "administrator");
  }

  public Id getUserId() {
    return new Id(System.getProperty("bb.userId", "_1_1"));
  }

  public String getBbSecureSessionIdMd5() throws NoSuchAlgorithmException {
    byte[] md5 = MessageDigest.getInstance("MD5")
        .digest(httpSession.getId().getBytes(StandardCharsets.UTF_8));
    return String.format("%032x", new BigInteger(1, md5));
  }
}
