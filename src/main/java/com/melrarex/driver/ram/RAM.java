/*
 * Contract for a byte-addressed memory device: opening and closing, size, single-byte and array
 * reads and writes at an address, and stream views that start at a given address. Every operation
 * can fail with RAMException.
 */
package com.melrarex.driver.ram;

import com.melrarex.driver.DeviceDriver;

import java.io.InputStream;
import java.io.OutputStream;

public interface RAM extends DeviceDriver {

  void open() throws RAMException;

  @Override
  boolean isOpened() throws RAMException;

  @Override
  void close() throws RAMException;

  int getSize() throws RAMException;

  int read(int address) throws RAMException;

  int read(int address, byte[] buffer, int offset, int length) throws RAMException;

  int read(int address, byte[] buffer) throws RAMException;

  void write(int address, int data) throws RAMException;

  void write(int address, byte[] buffer, int offset, int length) throws RAMException;

  void write(int address, byte[] buffer) throws RAMException;

  InputStream getInputStream(int address) throws RAMException;

  OutputStream getOutputStream(int address) throws RAMException;


}
