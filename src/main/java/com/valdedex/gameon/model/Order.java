/*
 * Sort direction, ascending or descending, with no further behavior attached.
 */
package com.valdedex.gameon.model;

public enum Order {
  ASC,
  DESC,
}
