package app.value;

import input.InputBuffer;

import source.ByteSource;

import factory.FieldFactory;

/**
 * Reads field values from an {@link InputBuffer}.
 */
public interface ValueReader {

  /**
   * Resets the ValueReader with a {@link InputBuffer}.
   */
  void reset(InputBuffer inputBuffer);

  /**
   * Reads and returns the size of a field in the {@link InputBuffer}.
   */
  int readSize(InputBuffer inputBuffer);

  /**
   * Reads a {@code bool} value from the {@link InputBuffer}.
   */
  boolean readBool(InputBuffer inputBuffer, int tag);

  /**
   * Reads a {@code char} value from the {@link ByteSource}.
   */
  char readChar(ByteSource inputBuffer, int tag);

  /**
   * Reads a {@code short} value from the {@link ByteSource}.
   */
  short readShort(ByteSource inputBuffer, int tag);

  /**
   * Reads an {@code int} value from the {@link InputBuffer}.
   */
  int readInt(InputBuffer inputBuffer, int tag);

  /**
   * Reads a {@code long} value from the {@link InputBuffer}.
   */
  long readLong(InputBuffer inputBuffer, int tag);

  /**
   * Reads a {@code float} value from the {@link ByteSource}.
   */
  float readFloat(ByteSource inputBuffer, int tag);

  /**
   * Reads a {@code double} value from the {@link ByteSource}.
   */
  double readDouble(ByteSource inputBuffer, int tag);

  /**
   * Reads a {@code byte} value from the {@link ByteSource}.
   */
  byte readByte(ByteSource inputBuffer, int tag);

  /**
   * Reads a nested value from the {@link ByteSource}.
   */
  ValueHolder readNested(ByteSource inputBuffer, int tag);

  /**
   * Reads a {@code String} from the {@link InputBuffer}.
   */
  String readString(InputBuffer inputBuffer, int tag);

  /**
   * Reads a group field value from the {@link InputBuffer}.
   */
  Object readGroup(InputBuffer inputBuffer, int tag, FieldFactory defaultInstance,
                   Object currentValue);

  /**
   * Reads a message field value from the {@link InputBuffer}.
   */
  Object readMessage(InputBuffer inputBuffer, int tag, FieldFactory defaultInstance,
                     Object currentValue);
}
