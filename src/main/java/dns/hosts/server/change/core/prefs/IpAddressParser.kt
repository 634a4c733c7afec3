package dns.hosts.server.change.core.prefs

import java.nio.ByteBuffer

object IpAddressParser {
  fun isValidIp(ipString:String):Boolean {
    return parseIp(ipString) != null
  }

  private fun parseIp(ip:String):ByteArray? {
    var ip = ip


    // Try to determine the type of IP address string passed in.
    // We need to check it for both IPv6 and IPv4 validity

    var hasColon = false
    var hasDot = false
    val n = ip.length
    // Any character other than '.', ':' or a hex digit rejects the string. A colon after a dot
    // also rejects it, so an embedded IPv4 part can only come last.
    for (i in 0..n - 1) {
      val ch = ip[i]
      if (ch == '.')
        hasDot = true
      else if (ch == ':') {
        if (hasDot)
          return null
        hasColon = true
      } else if (Character.digit(ch, 16) == -1) {
        return null
      }
    }
    if (hasColon) {
      // Check for embedded IPv4 address
      if (hasDot) {
        ip = convertEmbeddedIpv4(ip) ?: return null
      }
      return parseIpv6(ip)

    } else if (hasDot) {
      return parseIpv4(ip)
    }
    // A string with neither dots nor colons, including an empty one, is rejected.
    return null
  }

  private fun parseIpv4(ip:String):ByteArray? {
    val strings = ip.split("\\.".toRegex(), IPV4_PARTS + 1).toTypedArray()
    // Exactly four pieces are needed. An empty piece such as in "1..2.3" makes parseInt throw,
    // which returns null.
    if (strings.size != IPV4_PARTS) {
      return null
    }

    val addr = ByteArray(IPV4_PARTS)
    try {
      for (i in addr.indices) {
        // Hex letters pass the earlier scan but fail the decimal parse here.
        addr[i] = parseIpv4Octet(strings[i])
      }
    } catch (ex:NumberFormatException) {
      return null
    }


    return addr
  }

  private fun parseIpv6(ip:String):ByteArray? {
    val strings = ip.split(":".toRegex(), IPV6_GROUPS + 2).toTypedArray()
    // need at least 3 components
    if (strings.size < 3 || strings.size > IPV6_GROUPS + 1) {
      return null
    }
    // max 1 empty component, except the first and last element
    var emptyPos = -1
    // An empty inner piece marks "::". A second one is rejected.
    for (i in 1..strings.size - 1 - 1) {
      if (strings[i].isEmpty()) {
        if (emptyPos >= 0) {
          return null
        }
        emptyPos = i
      }
    }
    var n1:Int
    var n2:Int
    if (emptyPos >= 0) {
      // check empty element at 0 and last
      if (strings[0].isEmpty()) {
        // A leading empty piece is valid only when "::" opens the address, that is, when emptyPos
        // is 1.
        n1 = emptyPos - 1
        if (n1 != 0)
          return null
      } else {
        n1 = emptyPos
      }
      if (strings[strings.size - 1].isEmpty()) {
        n2 = strings.size - emptyPos - 1 - 1
        if (n2 != 0)
          return null
      } else {
        n2 = strings.size - emptyPos - 1
      }
      // check if total elements is less than max
      if (n1 + n2 >= IPV6_GROUPS)
        return null
    } else {
      // no empty element, check that number of elements
      // is correct
      n1 = strings.size
      n2 = 0
      if (n1 != IPV6_GROUPS)
        return null
    }
    // number of elements to hold 0s, will be 0
    // if no "::" shorthand
    val n0 = IPV6_GROUPS - (n1 + n2)

    // The 16 bytes hold n1 leading groups, then n0 zero groups, then the last n2 pieces. For
    // "1::2", n1=1, n2=1 and n0=6.
    val addr = ByteBuffer.allocate(IPV6_GROUPS * 2)
    try {
      for (i in 0..n1 - 1) {
        addr.putShort(parseIpv6Group(strings[i]))
      }
      for (i in 0..n0 - 1) {
        addr.putShort(0.toShort())
      }
      // Counting down from n2 keeps the trailing pieces in their original order.
      for (i in n2 downTo 1) {
        addr.putShort(parseIpv6Group(strings[strings.size - i]))
      }
    } catch (ex:NumberFormatException) {
      return null
    }


    return addr.array()
  }

  private fun convertEmbeddedIpv4(ip:String):String? {
    // This assumes the last ":" is the start of the IPv4 address
    val lastColon = ip.lastIndexOf(':')
    var newIp = ip.substring(0, lastColon + 1)

    val ipv4 = ip.substring(lastColon + 1)

    val bytes = parseIpv4(ipv4)
    if (bytes != null) {
      // parse into 2 short hex strings
      val hex1 = Integer.toHexString(bytes[0].toInt() and 0xFF shl 8 or (bytes[1].toInt() and 0xFF))
      val hex2 = Integer.toHexString(bytes[2].toInt() and 0xFF shl 8 or (bytes[3].toInt() and 0xFF))
      // append to newIp
      newIp += hex1 + ":" + hex2
      return newIp
    } else {
      // ipv4 is malformed
      return null
    }
  }

  @Throws(NumberFormatException::class)
  private fun parseIpv4Octet(ip:String):Byte {
    // This function only allows decimal values up to 255
    // without leading zeros
    val i = Integer.parseInt(ip)
    // "0" is allowed, but "01" and anything above 255 are not.
    if (i > 255 || ip.startsWith("0") && ip.length > 1) {
      throw NumberFormatException()
    }
    return i.toByte()
  }

  @Throws(NumberFormatException::class)
  private fun parseIpv6Group(ip:String):Short {
    // This function only allows hex values up to 0xFFFF
    val i = Integer.parseInt(ip, 16)
    if (i > 0xFFFF) {
      throw NumberFormatException()
    }
    // toShort keeps the low 16 bits, so 0xFFFF is stored as -1 with the correct byte pattern.
    return i.toShort()
  }

  private val IPV4_PARTS = 4
  private val IPV6_GROUPS = 8
}
