/*
 * cxx_shared.c - an intentionally empty stand-in for libc++_shared.so. PhotoApiWrapper calls
 * System.loadLibrary("c++_shared") before "photo_api"; the stand-in photo_api (photo_api.c) is
 * plain C and needs nothing from it, so this library only has to exist and load.
 */
typedef int photo_api_cxx_shared_placeholder; /* keeps the translation unit non-empty (ISO C) */
