/*
 * Reader request listener that adds no methods of its own.
 */
package com.ralnenor;

public interface BasicReaderRequestListener extends ReaderRequestListener {

}
