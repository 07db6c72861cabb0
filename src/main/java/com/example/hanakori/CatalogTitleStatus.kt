/*
 * Release state of a catalog title: ongoing or completed.
 */
package com.example.hanakori

enum class CatalogTitleStatus {
    Ongoing,
    Completed
}
