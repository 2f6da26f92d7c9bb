// Stand-in for the HDF library's exception.
package ncsa.hdf.hdf5lib.exceptions;

public class HDF5Exception extends Exception {
}
