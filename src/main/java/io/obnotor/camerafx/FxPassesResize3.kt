package io.obnotor.camerafx
