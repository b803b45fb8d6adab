/*
 * Extends the standard PKIX path validation result with a raw list of policies, stored as the
 * reference passed in and returned by getPolicies.
 */
package ru.daltevan.sccsp_obfuscated;

import java.security.PublicKey;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PolicyNode;
import java.security.cert.TrustAnchor;
import java.util.List;

public class PolicyCertPathResult extends PKIXCertPathValidatorResult
{
  private List policies;

  public PolicyCertPathResult(TrustAnchor trustAnchor, PolicyNode policyTree, PublicKey subjectPublicKey, List policies)
  {
    super(trustAnchor, policyTree, subjectPublicKey);
    this.policies = policies;
  }

  public List getPolicies()
  {
    return this.policies;
  }
}
