/*
 * Joins two filters into one with a boolean operator, using the same logic for RemoteFile and
 * local File entries. The static with methods build chains and allow the first filter to be
 * missing.
 */
package solrafen.frameworks.io.filter;

import solrafen.frameworks.io.RemoteFile;

import java.io.File;

public class CompoundRFFilter extends AbstractRFFilter {
  private RemoteFileFilter mFilterA;
  private RemoteFileFilter mFilterB;
  private Operator mOperator;
  
  /**
   * OR and AND skip the second filter once the first decides the result. _OR_ and _AND_ always
   * call both filters. That matters for stateful filters such as ExcludeFilter, which records
   * rejected directories on each call.
   */
  public enum Operator {
    OR, AND, /** Non-short-circuit */ _OR_, /** Non-short-circuit */_AND_;
  }
  
  public CompoundRFFilter(RemoteFileFilter pFilterA, RemoteFileFilter pFilterB, Operator pOperator) {
    if(pFilterA == null || pFilterB == null) {
      throw new IllegalArgumentException("Null filter not allowed (" + pFilterA + ", " + pFilterB + ")");
    }
    
    if(pOperator == null) {
      throw new IllegalArgumentException("Null operator not allowed.");
    }
    
    mFilterA = pFilterA;
    mFilterB = pFilterB;
    mOperator = pOperator;
  }
  
  public CompoundRFFilter(RemoteFileFilter pFilterA, RemoteFileFilter pFilterB) {
    this(pFilterA, pFilterB, Operator.AND);
  }


  @Override
  public boolean accept(RemoteFile pFile) {
    switch(mOperator) {
    case OR:
      return mFilterA.accept(pFile) || mFilterB.accept(pFile);
    case AND:
      return mFilterA.accept(pFile) && mFilterB.accept(pFile);
    case _OR_:
      return mFilterA.accept(pFile) | mFilterB.accept(pFile);
    case _AND_:
      return mFilterA.accept(pFile) & mFilterB.accept(pFile);
    default:
      // The constructor rejects null, so this branch is reached only by a constant that has no
      // case here.
      throw new IllegalArgumentException("Illegal operator: " + mOperator);
    }
  }
  
  @Override
  public boolean accept(File pFile) {
    switch(mOperator) {
    case OR:
      return mFilterA.accept(pFile) || mFilterB.accept(pFile);
    case AND:
      return mFilterA.accept(pFile) && mFilterB.accept(pFile);
    case _OR_:
      return mFilterA.accept(pFile) | mFilterB.accept(pFile);
    case _AND_:
      return mFilterA.accept(pFile) & mFilterB.accept(pFile);
      default:
        throw new IllegalArgumentException("Illegal operator: " + mOperator);
    }
  }
  
  @Override
  public String toString() {
    return getClass().getSimpleName() + " : \n A: " + mFilterA + "  " + mOperator + "\n B: " + mFilterB;
  }
  
  public static RemoteFileFilter with(RemoteFileFilter pA, RemoteFileFilter pB) {
    return with(pA, pB, Operator.AND);
  }
    
  public static RemoteFileFilter with(RemoteFileFilter pA, RemoteFileFilter pB, Operator pOp) {
    // A null first filter returns the second one unchanged, so a chain can start from null and
    // grow one filter at a time. A null second filter with a non-null first still throws
    // IllegalArgumentException from the constructor.
    if(pA == null) {
      return pB;
    }
    
    return new CompoundRFFilter(pA, pB, pOp);
  }
}
