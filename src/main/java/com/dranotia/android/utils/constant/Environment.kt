/*
 * Maps each backend environment to its REST and websocket hosts, a one-letter code, a messaging
 * topic name and a raw certificate resource, all as extension functions on the enum. Each mapping
 * is an exhaustive when with no else branch, so adding a constant fails to compile until every
 * function gives it a value. The generic findBy reverses any of these mappings, finding the
 * constant that yields a given value.
 */
package com.dranotia.android.utils.constant

import com.dranotia.android.R

/**
 * Declaration order matters because findBy scans constants in this order, which decides the winner
 * when two constants map to the same value.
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

fun Environment.restURL() = "https://${restHost()}"

fun Environment.restHost() =
    when (this) {
        Environment.PRODUCTION_AWS -> "api.platform.example"
        Environment.PRODUCTION_AWS_EAST -> "api.ac2.platform.example"
        Environment.PRODUCTION_AWS_GOV -> "api.us.federal-platform.example"
        Environment.PRODUCTION_AWS_EU -> "api.eu.platform.example"
        Environment.PRODUCTION_AWS_AU -> "api.ac5.platform.example"

        Environment.PRODUCTION_GCP -> "api.gc1.platform.example"
        Environment.PRODUCTION_GCP_CANADA -> "api.gc2.platform.example"

        Environment.STAGING_AWS -> "api.staging-platform.example"
        Environment.STAGING_GCP -> "api.gc1.staging-platform.example"
        Environment.STAGING_AWS_GOV -> "api.staging.federal-platform.example"

        Environment.CANARY_AWS_US -> "api.ac99.platform.example"

        Environment.PRODUCTION_GCP_UK -> "api.gc3.platform.example"
    }

/**
 * The codes are unique and case-sensitive, so findBy can recover a constant from one character:
 * 'G' is PRODUCTION_GCP while 'g' is STAGING_GCP.
 */
fun Environment.initialChar() =
    when (this) {
        Environment.PRODUCTION_AWS -> 'P'
        Environment.PRODUCTION_AWS_EAST -> 'M'
        Environment.PRODUCTION_AWS_GOV -> 'F'
        Environment.PRODUCTION_AWS_EU -> 'E'
        Environment.PRODUCTION_AWS_AU -> 'A'

        Environment.PRODUCTION_GCP -> 'G'
        Environment.PRODUCTION_GCP_CANADA -> 'C'

        Environment.STAGING_AWS -> 'S'
        Environment.STAGING_GCP -> 'g'
        Environment.STAGING_AWS_GOV -> 'f'

        Environment.CANARY_AWS_US -> 'c'

        Environment.PRODUCTION_GCP_UK -> 'U'
    }

/**
 * Websocket hosts do not follow one pattern from the REST hosts, so neither can be derived from
 * the other.
 */
fun Environment.websocketHost(): String =
    when (this) {
        Environment.PRODUCTION_AWS -> "client-terminator.platform-net.example"
        Environment.PRODUCTION_AWS_EAST -> "client-terminator.ac2.platform.example"
        Environment.PRODUCTION_AWS_GOV -> "client-terminator.us.federal-platform.example"
        Environment.PRODUCTION_AWS_EU -> "client-terminator.eu.platform.example"
        Environment.PRODUCTION_AWS_AU -> "client-terminator.ac5.platform.example"

        Environment.PRODUCTION_GCP -> "client-terminator.gc1.platform.example"
        Environment.PRODUCTION_GCP_CANADA -> "client-terminator.gc2.platform.example"

        Environment.STAGING_AWS -> "client-terminator-staging.platform-net.example"
        Environment.STAGING_GCP -> "client-terminator.gc1.staging-platform.example"
        Environment.STAGING_AWS_GOV -> "client-terminator.staging.federal-platform.example"

        Environment.CANARY_AWS_US -> "client-terminator.ac99.platform.example"

        Environment.PRODUCTION_GCP_UK -> "client-terminator.gc3.platform.example"
    }

/**
 * Adds the wss scheme, an explicit port 443 and the /ws path to the websocket host.
 */
fun Environment.websocketURL() = "wss://${websocketHost()}:443/ws"

/**
 * Topic names are not unique: PRODUCTION_AWS and PRODUCTION_GCP share one, as do STAGING_AWS and
 * STAGING_GCP, so findBy on topic returns the earlier-declared constant, here PRODUCTION_AWS or
 * STAGING_AWS.
 */
fun Environment.topic() =
    when (this) {
        Environment.PRODUCTION_AWS -> "mobile-client-production"
        Environment.PRODUCTION_AWS_EAST -> "mobile-client-use1prod2"
        Environment.PRODUCTION_AWS_GOV -> "mobile-client-usge1prod4"
        Environment.PRODUCTION_AWS_EU -> "mobile-client-eu"
        Environment.PRODUCTION_AWS_AU -> "mobile-client-apse2prod5"

        Environment.PRODUCTION_GCP -> "mobile-client-production"
        Environment.PRODUCTION_GCP_CANADA -> "mobile-client-nane1prod1"
        Environment.PRODUCTION_GCP_UK -> "mobile-client-euwe1prod3"

        Environment.STAGING_AWS -> "mobile-client-staging"
        Environment.STAGING_GCP -> "mobile-client-staging"
        Environment.STAGING_AWS_GOV -> "mobile-client-usgw1staging"

        Environment.CANARY_AWS_US -> "mobile-client-use2canary99"
    }

/**
 * Returns the Android raw resource id of the certificate file bundled for each environment.
 */
fun Environment.certificate() =
    when (this) {
        Environment.PRODUCTION_AWS -> R.raw.production_aws
        Environment.PRODUCTION_AWS_EAST -> R.raw.production_aws_east
        Environment.PRODUCTION_AWS_GOV -> R.raw.production_aws_gov
        Environment.PRODUCTION_AWS_EU -> R.raw.production_aws_eu
        Environment.PRODUCTION_AWS_AU -> R.raw.production_aws_au

        Environment.PRODUCTION_GCP -> R.raw.production_gcp
        Environment.PRODUCTION_GCP_CANADA -> R.raw.production_gcp_canada

        Environment.STAGING_AWS -> R.raw.staging_aws
        Environment.STAGING_GCP -> R.raw.staging_gcp
        Environment.STAGING_AWS_GOV -> R.raw.staging_aws_gov

        Environment.CANARY_AWS_US -> R.raw.canary_aws_us

        Environment.PRODUCTION_GCP_UK -> R.raw.production_gcp_uk
    }

/**
 * For Environment::initialChar.findBy('c') it applies the function to each constant in declaration
 * order, compares with ==, and returns CANARY_AWS_US, or null when nothing matches. E must be
 * reified so enumValues can list the constants.
 */
inline fun <reified E : Enum<E>, V> ((E) -> V).findBy(value: V) =
    enumValues<E>().firstOrNull { this(it) == value }
