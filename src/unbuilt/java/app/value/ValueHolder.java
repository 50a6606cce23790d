package app.value;

import input.InputBuffer;

import factory.FieldFactory;

/**
 * Typed access to one read field value; isPresent tells whether a value exists.
 */
public interface ValueHolder {
  boolean getBoolean();

  char getChar();

  short getShort();

  int getInt();

  long getLong();

  float getFloat();

  double getDouble();

  byte getByte();

  /** Returns the field value in Java String. */
  String getString();

  ValueHolder getNested(InputBuffer inputBuffer);

  int indexOf(InputBuffer inputBuffer);

  ValueReader getField(InputBuffer inputBuffer);

  Object getValue(FieldFactory defaultInstance);

  /** Returns whether the field value is present */
  boolean isPresent();
}
