// Stand-ins for the shaded protobuf types of the key manager's signatures, which no served jar holds:
// only passed along, so they carry nothing.
package com.google.crypto.tink.shaded.protobuf

class A_2

class b_2

class l_2

class G_2 : Exception()
