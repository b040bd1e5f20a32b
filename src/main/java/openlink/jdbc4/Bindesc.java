package openlink.jdbc4;

/** One column binding sent with an execute. */
class Bindesc
{

}
