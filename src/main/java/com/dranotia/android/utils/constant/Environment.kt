package com.dranotia.android.utils.constant

/**
 * Declaration order decides what findBy returns when two constants map to the same value, so
 * reordering changes lookups.
 */
enum class Environment {

    PRODUCTION_AWS,
    PRODUCTION_AWS_EAST,
    PRODUCTION_AWS_GOV,
    PRODUCTION_AWS_EU,
    PRODUCTION_AWS_AU,

    PRODUCTION_GCP,
    PRODUCTION_GCP_CANADA,

    STAGING_AWS,
    STAGING_GCP,
    STAGING_AWS_GOV,

    CANARY_AWS_US,

    PRODUCTION_GCP_UK
}
