package com.obvelor.lisa.remoteproxy.example.ejb;

import com.obvelor.lisa.core.ModuleCore;

import java.util.Date;
import java.util.List;

/**
 * An example Java bean class that is simulated to be behind an EJBean.  This is used to demonstrate how the remote proxy
 * can be used to access EJBs.  The example is very simple and trivial, but it does a good job of demonstrating how the remote
 * proxy infrastructure works.
 *
 */
public class CalculatorRemotePOJO {
  /**
   * first argument of the add method
   */
  private int operand1;
  /**
   * second argument of the add method
   */
  private int operand2;
  /**
   * arbitrary date property
   */
  private Date date;

  /**
   * This method adds together the two integers provided and returns a result.
   *
   * @param a the first argument of the add command
   * @param b the second argument of the add command
   * @return the result of a + b
   */
  public int add(int a, int b) {
    // Overflow wraps silently, e.g. Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
    return a + b;
  }

  /**
   * This method adds together the two operand properties.
   *
   * @return the result of adding together the two operand properties.
   */
  public int add() {
    // The operands default to 0, so this returns 0 until both setters are called.
    return add(operand1, operand2);
  }

  /**
   * Boxed overload: null arguments get a NullPointerException with a message instead of failing
   * while unboxing. The sum wraps on overflow like add(int, int).
   */
  public Integer add(Integer a, Integer b) {
    if (a == null) {
      throw new NullPointerException(ModuleCore.resources.get(
          "autogen.remoteproxy.ejb.CalculatorLocalPOJO.str.0"));
    }
    if (b == null) {
      throw new NullPointerException(ModuleCore.resources.get(
          "autogen.remoteproxy.ejb.CalculatorLocalPOJO.str.1"));
    }
    return new Integer(a.intValue() + b.intValue());
  }

  /**
   * This is an example method that takes an object as an argument and requires a certain object to be given and have
   * a certain structure.  Here we are going to accept a list of two objects.  It will use the first as the first argument
   * to add and second as the second argument to add.
   *
   * @param numbers the two numbers to add together
   * @return the sum of the 2 numbers.
   */
  public Integer add(List numbers) {
    if (numbers == null) {
      throw new NullPointerException(ModuleCore.resources.get(
          "autogen.remoteproxy.ejb.CalculatorLocalPOJO.str.2"));
    }
    // Exactly two elements are required; a longer list is rejected rather than having its extra
    // elements ignored.
    if (numbers.size() != 2) {
      throw new IllegalArgumentException(ModuleCore.resources.get(
          "autogen.remoteproxy.ejb.CalculatorLocalPOJO.str.3"));
    }

    // instanceof is false for null, so a null element gets IllegalArgumentException, not
    // NullPointerException.
    if (!(numbers.get(0) instanceof Integer)) {
      throw new IllegalArgumentException(ModuleCore.resources.get(
          "autogen.remoteproxy.ejb.CalculatorLocalPOJO.str.4"));
    }

    if (!(numbers.get(1) instanceof Integer)) {
      throw new IllegalArgumentException(ModuleCore.resources.get(
          "autogen.remoteproxy.ejb.CalculatorLocalPOJO.str.5"));
    }

    // These casts cannot fail because both elements were type-checked above.
    Integer a = (Integer) numbers.get(0);
    Integer b = (Integer) numbers.get(1);
    return add(a, b);
  }

  /**
   * Property getter method for the first operand.
   *
   * @return the value of operand1
   */
  public int getOperand1() {
    return operand1;
  }

  /**
   * Property setter method for the first operand.
   */
  public void setOperand1(int operand1) {
    this.operand1 = operand1;
  }

  /**
   * Property getter method for the second operand.
   *
   * @return the value of operand2
   */
  public int getOperand2() {
    return operand2;
  }

  /**
   * Property setter method for the second operand.
   */
  public void setOperand2(int operand2) {
    this.operand2 = operand2;
  }

  /**
   * A readable/writable property date.
   *
   * @return a date
   */
  public Date getDate() {
    return date;
  }

  /**
   * Property setter for a date property.
   */
  public void setDate(Date date) {
    this.date = date;
  }

  /**
   * Returns a message about the date property.
   *
   * @return message about the date
   */
  public String printTime() {
    // A null date yields a fixed message rather than a NullPointerException.
    if (date == null) {
      return ModuleCore.resources.get(
          "autogen.remoteproxy.example.ejb.CalculatorRemotePOJO.str.0");
    } else {
      return ModuleCore.resources.get(
          "autogen.remoteproxy.example.ejb.CalculatorRemotePOJO.str.1",
          date.toString());
    }
  }

  /**
   * This method does nothing but return a string.
   *
   * @return a string
   */
  public String sayHello() {
    return ModuleCore.resources.get(
        "autogen.remoteproxy.example.ejb.CalculatorRemotePOJO.str.2");
  }
}
