/*
 * Fixed set of sixteen account route values, Home through Delete.
 */
package com.draledex.app

enum class AccountRoute {
    Home, Messages, Profile, Photos, Services, Packages,
    Qr, Money, Team, Reviews, Ratings, Deposits,
    Me, Assistant, Clock, Delete,
}
